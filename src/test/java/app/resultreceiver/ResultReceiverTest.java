/*
 * Checks that a ResultReceiver written to a Parcel and read back through CREATOR still reaches the
 * original. A result sent through the copy's mReceiver must arrive in the original's
 * onReceiveResult with its code and data.
 */
package app.resultreceiver;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    @Test
    public void parcelledCopyDeliversResultToOriginal() throws Exception {
        // One-element arrays let the anonymous receiver store what it gets, since captured locals
        // must be effectively final.
        final Bundle[] received = new Bundle[1];
        final int[] code = new int[1];
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        ResultReceiver original = new ResultReceiver(empty) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                received[0] = resultData;
            }
        };

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was just written.
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);

        Bundle data = new Bundle();
        data.putString("key", "value");
        copy.mReceiver.onResult(7, data);

        assertEquals(7, code[0]);
        assertEquals("value", received[0].getString("key"));
    }
}
