/*
 * Opens MobilePairingActivity and finishes at once, so this screen never stays open.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class PortalPairingActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MobilePairingActivity.class));
        finish();
    }
}
