/*
 * Gives views that screens build in code the app's green-on-pale look, converting sizes through dp
 * everywhere except the status padding. Some helpers create a styled view (heading), others
 * restyle one the caller already made (button, status, page), and logo adds its image directly
 * into the given LinearLayout.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared colors and styling helpers for screens. */
public final class Brand {
    /**
     * Green fills primary buttons and outlines all buttons, dark colors headings and status text,
     * and pale is the page background.
     */
    public static final int GREEN = Color.rgb(8, 127, 110);
    public static final int DARK = Color.rgb(24, 53, 47);
    public static final int PALE = Color.rgb(248, 250, 248);

    private Brand() {}

    /**
     * Multiplies by screen density and adds 0.5 before truncating, rounding positive values to the
     * nearest pixel; for example 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
     */
    public static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    public static TextView heading(Activity activity, String title) {
        TextView text = new TextView(activity);
        text.setText(title);
        // Plain numeric text sizes are scaled pixels, so they follow the user's font size setting.
        text.setTextSize(22);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setTextColor(DARK);
        text.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        return text;
    }

    public static void button(Activity activity, Button button, boolean primary) {
        button.setAllCaps(false);
        // Primary buttons get white text on green, others green text on white; both keep the 1 dp
        // green outline and 12 dp corners.
        button.setTextColor(primary ? Color.WHITE : GREEN);
        button.setTextSize(15);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? GREEN : Color.WHITE);
        shape.setCornerRadius(dp(activity, 12));
        shape.setStroke(dp(activity, 1), GREEN);
        button.setBackground(shape);
        // The button spans the parent's width at a fixed 52 dp height;
        // these params assume a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
        params.setMargins(0, dp(activity, 7), 0, dp(activity, 7));
        button.setLayoutParams(params);
    }

    public static void page(LinearLayout page) {
        page.setBackgroundColor(PALE);
    }

    public static void logo(Activity activity, LinearLayout page) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.nh_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo box is fixed at 132 by 55 dp, and FIT_CENTER scales the image to fit inside it
        // without cropping.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(activity, 132), dp(activity, 55));
        params.setMargins(0, 0, 0, dp(activity, 18));
        page.addView(logo, params);
    }

    public static void status(TextView text) {
        text.setTextColor(DARK);
        text.setTextSize(15);
        // This padding is in raw pixels, not passed through dp, so its visual size changes with
        // screen density.
        text.setPadding(0, 10, 0, 10);
    }
}
