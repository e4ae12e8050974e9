/*
 * A Parcelable that lets one side hand out a callback and lets another side send a result back
 * through a binder. Writing it to a parcel creates a LocalReceiverStub the first time and writes
 * that stub's binder. Reading it back gives an instance whose mReceiver wraps that binder and
 * whose Handler is null. When the stub gets onResult, it posts a ResultDispatch to mHandler if
 * there is one, or otherwise calls onReceiveResult directly on the calling thread.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final Handler mHandler;
    IResultReceiver mReceiver;

    class LocalReceiverStub extends IResultReceiver.ResultReceiverStub {
        LocalReceiverStub() {
        }

        public void onResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.mHandler;
            if (handler != null) {
                handler.post(new ResultDispatch(resultCode, resultData));
                return;
            }
            ResultReceiver.this.onReceiveResult(resultCode, resultData);
        }
    }

    // An empty hook for subclasses, and both dispatch paths end here.
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so that concurrent writes create the stub only once, and every parcel
        // carries the same binder.
        synchronized (this) {
            if (this.mReceiver == null) {
                this.mReceiver = new LocalReceiverStub();
            }
            dest.writeStrongBinder(this.mReceiver.asBinder());
        }
    }

    // An instance read from a parcel keeps only the remote side, and it has no handler.
    ResultReceiver(Parcel in) {
        this.mHandler = null;
        this.mReceiver = IResultReceiver.ResultReceiverStub.asInterface(in.readStrongBinder());
    }

    class ResultDispatch implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDispatch(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
