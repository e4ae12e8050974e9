/*
 * Dialog button handler that cancels the dialog and then finishes the scan activity it was built
 * with, closing that screen.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final SharedImageScanActivity activity;

    FinishOnClickListener(SharedImageScanActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();

    }
}
