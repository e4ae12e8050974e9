// Stand-in for com.github.florent37.viewtooltip.ViewTooltip (a view tooltip library that can't
// be had here): a small class written for this project, not the library.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A text in a rounded, coloured popup next to a view, hidden again after a delay if asked. */
public class ViewTooltip {

    /** Where the popup goes relative to the view. */
    public enum Position {
        BOTTOM
    }

    private final Activity activity;
    private final View view;
    private boolean autoHide;
    private long duration;
    private int color;
    private int corner;
    private Position position = Position.BOTTOM;
    private String text;

    private ViewTooltip(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    /** Shows the popup under the view (the only position there is). */
    public void show() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackground(background);
        // padding as wide as the corner keeps the text clear of the rounding
        textView.setPadding(corner, corner / 2, corner, corner / 2);

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(view);

        if (autoHide) {
            new Handler(Looper.getMainLooper()).postDelayed(popup::dismiss, duration);
        }
    }
}
