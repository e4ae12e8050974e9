package com.syderix.qrcode.scanner.reader.pro.utility;

import android.graphics.drawable.Drawable;

/**
 * One installed app with a launcher entry, as listed by GenerateActivity: the label and icon are
 * shown, the package name makes the store URL.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public Drawable icon;
}
