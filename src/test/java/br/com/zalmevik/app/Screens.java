/*
 * Helpers shared by the Robolectric tests. They start an activity through its full lifecycle, pump
 * the main looper while background threads finish, and search the view tree of an activity or of
 * its showing dialogs. A search matches a substring of either the text or the hint.
 */
package br.com.zalmevik.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the app as its launcher does, wait for background work, find texts. */
final class Screens {
    private Screens() {}

    /**
     * setup() runs create, start, post-create, resume and visible, so onCreate and its start-up
     * work have run on return.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the main looper until the supplier gives a non-null, non-false value. */
    static <T> T await(Supplier<T> what) {
        // At most 1000 rounds with a 10 ms sleep each, so about ten seconds plus the work done
        // before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs what worker threads posted with runOnUiThread; without this, status text
            // and dialogs would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            // Boolean.FALSE counts as not ready, so boolean conditions can be polled as well as
            // lookups that return null.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // fail throws, so the return only completes the method.
        fail("timed out"); return null;
    }

    /** The first text view whose text or hint holds this text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            // A missing hint becomes the text null through String.valueOf.
            if (view.getText().toString().contains(text) || String.valueOf(view.getHint()).contains(text)) return view;
        }
        // Depth-first in child order, so the first match in layout order wins.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The dialogs shown on this activity, or on any when owner is null. */
    static List<Dialog> dialogs(Activity owner) {
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (owner == null || ((ContextWrapper) d.getContext()).getBaseContext() == owner) list.add(d);
        return list;
    }

    /** The text in a showing dialog of this activity (of any when owner is null), or null. */
    static TextView inDialog(Activity owner, String text) {
        for (Dialog d : dialogs(owner)) {
            // getShownDialogs lists every dialog that was shown, so dismissed ones are skipped
            // here.
            TextView found = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return null;
    }

    static TextView inDialog(String text) { return inDialog(null, text); }

    static TextView onScreen(MainActivity activity, String text) { return find(activity.getWindow().getDecorView(), text); }
}
