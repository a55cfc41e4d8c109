/*
 * Shows a full-screen branded image with a small version caption for three seconds, then replaces
 * itself with MainActivity using a fade. A delayed Runnable posted to the main-thread Handler
 * performs the switch. The opened flag and onDestroy's removeCallbacks together keep the switch
 * from happening twice or after the activity is gone.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class SplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean opened = false;
    /**
     * The guard covers a second run and an activity that is already closing; finish() removes the
     * splash from the back stack so Back does not return to it.
     */
    private final Runnable openHome = () -> {
        if (opened || isFinishing() || isDestroyed()) return;
        opened = true;
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Lays content under the status and navigation bars and hides them, with sticky immersive
        // mode, so the splash image covers the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0, 176, 138));
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.nh_splash_official);
        // FIT_XY stretches the image to the screen's exact size and ignores its aspect ratio,
        // while the green root color shows through any transparent areas.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView version = new TextView(this);
        version.setText("Versión 7.22.20");
        version.setTextColor(0xffffffff);
        version.setTextSize(13);
        version.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
        version.setGravity(Gravity.CENTER);
        version.setShadowLayer(3, 0, 1, 0x88000000);
        // A full-width strip 44 dp tall, placed at the bottom with a 24 dp margin, holds the
        // centered version text.
        FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM);
        versionParams.bottomMargin = dp(24);
        root.addView(version, versionParams);
        setContentView(root);
        handler.postDelayed(openHome, 3000);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending switch if the activity is destroyed within the three seconds, so
        // MainActivity is not started afterward.
        handler.removeCallbacks(openHome);
        super.onDestroy();
    }
}
