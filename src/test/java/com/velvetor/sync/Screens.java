package com.velvetor.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvetor.platform.AndroidKeyStoreStandIn;
import com.velvetor.portal.PortalServer;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: a paired portal stand-in, opening screens, waiting on background work, and finding views by text. */
final class Screens {
    private Screens() {}

    /** Starts the portal stand-in, points the app at it and stores a paired credential. */
    static PortalServer pairedPortal() throws Exception {
        AndroidKeyStoreStandIn.install();
        PortalServer portal = new PortalServer("123456");
        System.setProperty("velvetor.portal.url", portal.url());
        NHPortalApi.PairResult pair = NHPortalApi.pair("123456", "test", "Robolectric");
        MobileCredential.save(RuntimeEnvironment.getApplication(), new JSONObject().put("token", pair.connectionToken)
            .put("session_id", pair.connectionId).put("capabilities", new JSONArray()));
        return portal;
    }

    /** Opens MainActivity and taps the item with the given label, as the user does. */
    static Activity open(String label) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), label);
    }

    /** Taps the view with the given label and starts the screen it opens. */
    static Activity open(Activity from, String label) { return start(from, label).get(); }

    /** Taps the view with the given label and returns the controller of the screen it opens. */
    static ActivityController<? extends Activity> start(Activity from, String label) {
        find(from.getWindow().getDecorView(), label).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The first visible view whose text, hint or content description contains the given text. */
    static View find(View view, String text) {
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence description = view instanceof TextView && shown.length() == 0 ? ((TextView) view).getHint() : view.getContentDescription();
        if (shown != null && shown.toString().contains(text) || description != null && description.toString().contains(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
