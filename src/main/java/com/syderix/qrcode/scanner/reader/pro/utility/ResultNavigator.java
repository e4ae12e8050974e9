/*
 * Lazily created singleton that opens ResultActivity with scan details packed as string extras.
 */
package com.syderix.qrcode.scanner.reader.pro.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syderix.qrcode.scanner.reader.pro.activity.ResultActivity;

public class ResultNavigator {
    private static ResultNavigator instance;

    public static ResultNavigator getInstance() {
        if (instance == null) {
            instance = new ResultNavigator();
        }
        return instance;
    }

    /**
     * Every value is passed as a string under fixed keys, so ResultActivity has to read the same
     * keys.
     */
    public void openResult(Activity activity,String isID, String isType, String isResult,
                           String isPath, String isStore, String isColor) {
        Intent intent = new Intent(activity, ResultActivity.class);
        Bundle extras = new Bundle();
        extras.putString("currentID_", isID);
        extras.putString("currentType_", isType);
        extras.putString("resultStr_", isResult);
        extras.putString("imageFile_", isPath);
        extras.putString("isStoreImage_", isStore);
        extras.putString("currentColor_", isColor);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

}
