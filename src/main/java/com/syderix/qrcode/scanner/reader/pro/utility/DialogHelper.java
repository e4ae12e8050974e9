package com.syderix.qrcode.scanner.reader.pro.utility;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Yes/no confirmation dialogs. Only the yes button runs the callback; no just closes the dialog.
 */
public class DialogHelper {

    public interface ConfirmCallback {
        void onConfirm();
    }

    // A null title shows the dialog without a title
    public static void showConfirmDialog(Activity activity, String title, String message, String yes, String no,
                                         boolean cancelable, ConfirmCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(yes, (dialog, which) -> callback.onConfirm())
                .setNegativeButton(no, null)
                .show();
    }
}
