/*
 * The host's part of running MainActivity under Robolectric, shared by the README's start
 * (AppStart) and the tests: it finds, types into and taps views on the screen or in an open
 * dialog, answers the QR scanner as the camera app would, waits for the app's network calls, and
 * prints what the screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public final class Host {
    private Host() {
    }

    /** Runs the main looper until every request the app has sent is answered and handled. */
    public static void settle(Activity a) {
        try {
            for (int i = 0; i < 100; i++) {
                ExecutorService io = field(a, "io");
                io.submit(() -> { }).get(60, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
                ProgressBar progress = field(a, "progress");
                if (progress == null || progress.getVisibility() != View.VISIBLE) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the given seconds pass on the clock and on the main looper, as the alert poll sees them. */
    public static void waitSeconds(Activity a, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle(a);
        }
    }

    /** Taps the button (or any view) whose text is the given one, or starts with it. */
    public static void tap(Activity a, String text) {
        View v = find(a, text);
        if (!v.isEnabled()) {
            throw new IllegalStateException("\"" + text + "\" is disabled");
        }
        v.performClick();
        settle(a);
    }

    public static void type(Activity a, String hint, String text) {
        for (View v : views(a)) {
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new IllegalStateException("no field with the hint \"" + hint + "\"");
    }

    /** Answers the scanner that the app started, with the text that a table QR holds. */
    public static void scan(Activity a, String contents) {
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        settle(a);
    }

    public static void back(Activity a) {
        a.onBackPressed();
        settle(a);
    }

    /** The views of the open dialogs, newest first, then those of the screen. */
    public static View find(Activity a, String text) {
        View prefix = null;
        for (View v : views(a)) {
            if (v instanceof TextView && !(v instanceof EditText)) {
                String s = ((TextView) v).getText().toString();
                if (s.equals(text)) {
                    return v;
                }
                if (prefix == null && s.startsWith(text)) {
                    prefix = v;
                }
            }
        }
        if (prefix == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        }
        return prefix;
    }

    public static List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                open.add(0, d);
            }
        }
        return open;
    }

    /** What the screen, each open dialog and the last toast show, one text a line. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder("--- screen\n");
        collect(a.getWindow().getDecorView(), sb);
        for (Dialog d : dialogs()) {
            sb.append("--- dialog\n");
            collect(d.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("--- toast\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static List<View> views(Activity a) {
        List<View> all = new ArrayList<>();
        for (Dialog d : dialogs()) {
            walk(d.getWindow().getDecorView(), all);
        }
        walk(a.getWindow().getDecorView(), all);
        return all;
    }

    private static void walk(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void collect(View root, StringBuilder sb) {
        List<View> all = new ArrayList<>();
        walk(root, all);
        for (View v : all) {
            if (v instanceof EditText) {
                sb.append('[').append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append("]\n");
            } else if (v instanceof Button) {
                sb.append("( ").append(((Button) v).getText()).append(v.isEnabled() ? " )\n" : " ) disabled\n");
            } else if (v instanceof TextView && ((TextView) v).length() > 0) {
                sb.append(((TextView) v).getText()).append('\n');
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
