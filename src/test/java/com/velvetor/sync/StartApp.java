package com.velvetor.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inuker.bluetooth.library.BluetoothClient;
import com.velvetor.platform.AndroidKeyStoreStandIn;
import com.velvetor.platform.HealthConnectStandIn;
import com.velvetor.portal.PortalServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wristband.WristbandStandIn;

/**
 * Starts the app as its launcher does, from SplashActivity, and saves the text the screen shows to
 * target/screen.txt. With -Dvelvetor.open=LABEL it then taps that item of MainActivity (say
 * Dispositivo), lets the opened screen run for 30 seconds and adds what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        PortalServer portal = new PortalServer(System.getProperty("velvetor.pairing.code", "123456"));
        System.setProperty("velvetor.portal.url", portal.url());
        BluetoothClient.attach("00:00:5E:00:53:01", new WristbandStandIn());
        HealthConnectStandIn.install();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StringBuilder screen = new StringBuilder("== SplashActivity\n");
        dump(splash.getWindow().getDecorView(), screen, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.append("== ").append(main.getClass().getSimpleName()).append('\n');
        dump(main.getWindow().getDecorView(), screen, "");
        String open = System.getProperty("velvetor.open");
        if (open != null) {
            Activity opened = Screens.open(main, open);
            for (int second = 0; second < 30; second++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.append("== ").append(opened.getClass().getSimpleName()).append('\n');
            dump(opened.getWindow().getDecorView(), screen, "");
        }
        Files.createDirectories(Paths.get("target"));
        Files.writeString(Paths.get("target/screen.txt"), screen);
        System.out.println(screen);
        portal.stop();
    }

    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        CharSequence description = view.getContentDescription();
        out.append(indent).append(view.getClass().getSimpleName()).append(text)
           .append(description != null ? " [" + description + "]" : "").append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out, indent + "  ");
    }
}
