// Host side of running the app under Robolectric (shared by the start command and the tests): starts the backend
// stand-in once, launches activities, runs the main looper, follows started/finished screens and records toasts.
package com.lanrovex.doctor.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Driver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Text of each toast seen so far, in the order shown. waitToast searches it, so toasts from
     * earlier in the run still count.
     */
    public final List<String> toasts = new ArrayList<String>();
    /**
     * Controllers of the screens started and not yet torn down, oldest first. The last entry is
     * the screen shown, and the list is kept index for index with intents.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * For each stack entry, the intent that started it. When that screen finishes, this intent
     * goes back to the screen below as the request in receiveResult.
     */
    private final List<Intent> intents = new ArrayList<Intent>();
    /**
     * When set, screen() and step() print a line for each screen shown and each new toast.
     */
    public boolean print;
    /**
     * Count of shown toasts already copied into toasts, so each step copies only the newer ones.
     */
    private int seenToasts;

    /**
     * Set by the first server() call and then shared by every Driver in the JVM, so later callers
     * get the same instance and URL.
     */
    public static BackendServer backend;

    /** Starts the backend stand-in once (on a free port) and points the app at it; later calls give it back reseeded. */
    public static synchronized BackendServer server() {
        try {
            if (backend == null) {
                backend = BackendServer.start(0);
                // The property is set only on the first start; a reset server keeps its URL, so
                // the value stays right.
                System.setProperty("lanrovex.server", backend.url());
            } else {
                backend.reset();
            }
            return backend;
        } catch (java.io.IOException e) {
            // Wrapped so callers and tests need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Launches the manifest's launcher activity. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Logs in from the login screen with the seeded password and waits until the workbench is idle. */
    public void login(String phone) {
        start(new Intent(app, com.lanrovex.doctor.activity.LoginDoctorActivity.class));
        type("et_input_num", phone);
        type("et_input_pwd", "123456");
        click("btn_login");
        // The time limit is 20 s of real time, not looper time.
        waitFor(com.lanrovex.doctor.activity.WorkBenchActivity.class, 20000);
        // Five quiet steps in a row, so the workbench's first requests and their replies are
        // handled before login returns.
        idle(5);
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The screen below is paused and stopped as on a device, unless it is already
            // finishing, in which case step() tears it down.
            if (!stack.isEmpty() && !current().isFinishing()) top().pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            // Pushed together with the intent so stack and intents stay the same length.
            stack.add(c);
            intents.add(intent);
            // setup() drives the new activity through create, start, resume and makes it visible.
            c.setup();
            screen(c.get());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public ActivityController<? extends Activity> top() {
        // Throws on an empty stack, so callers check isEmpty or use current() first.
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        // Null before any screen has been started or after all have been popped.
        return stack.isEmpty() ? null : top().get();
    }

    /** Runs the main looper 100 ms ahead and lets background threads work; returns true when something happened. */
    public boolean step() {
        // Advances the paused main looper by 100 ms, running every message and delayed post that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // Real sleep gives worker threads, such as the HTTP executor, time to finish and post
            // their results to the main looper for the next step.
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean changed = false;
        List<Toast> shown = shadowOf(app).getShownToasts();
        // The update clause sets changed after each copied toast, so any new toast marks this step
        // as active.
        for (; seenToasts < shown.size(); seenToasts++, changed = true) {
            String t = toastText(shown.get(seenToasts));
            toasts.add(t);
            if (print) System.out.println("TOAST: " + t);
        }
        // Only one started intent is taken per step. Returning right after starting it leaves the
        // finish handling to the next step.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Started intents without a component are consumed here but not shown.
        if (next != null && next.getComponent() != null) {
            start(next);
            return true;
        }
        // Pops finishing screens from the top until one is not finishing, so a chain of finish()
        // calls unwinds in one step.
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            // Removed at the same index as the controller, giving the request that started the
            // finished screen.
            Intent request = intents.remove(intents.size() - 1);
            done.pause().stop().destroy();
            changed = true;
            if (!stack.isEmpty()) {
                try {
                    // Hands the finished screen's result code and data back to the screen below.
                    // If that request was not a pending startActivityForResult, this throws and
                    // the result is dropped.
                    shadowOf(current()).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code
                }
                // The exposed screen is restarted only when it is not finishing itself; otherwise
                // the loop pops it next.
                if (!current().isFinishing()) {
                    top().restart().resume();
                    screen(current());
                }
            }
        }
        // False means a quiet step: no new toast, no screen started or popped. idle() counts
        // these.
        return changed;
    }

    /** Steps until the current screen is of the given class; fails after the given real time. */
    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        // Measured in wall-clock time; each step costs at least the 15 ms sleep plus its work.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            // isInstance is false for a null current(), so an empty stack keeps waiting.
            if (cls.isInstance(current()) && !current().isFinishing()) return cls.cast(current());
        }
        throw new AssertionError("expected " + cls.getSimpleName() + " but showing " + current() + ", toasts " + toasts);
    }

    /** Steps until a toast with the given text was shown. */
    public void waitToast(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Checked before stepping, so a toast recorded earlier returns at once without another
            // step.
            if (toasts.contains(text)) return;
            step();
        }
        throw new AssertionError("no toast '" + text + "', toasts " + toasts + ", showing " + current());
    }

    /** Steps until nothing has happened for the given count of steps. */
    public void idle(int quietSteps) {
        // Any active step resets the count. Example for idle(5): steps 1–2 quiet, step 3 active
        // (count back to 0), steps 4–8 quiet; it returns after 8 steps.
        for (int quiet = 0; quiet < quietSteps; ) quiet = step() ? 0 : quiet + 1;
    }

    public View view(String idName) {
        // getIdentifier gives 0 for an unknown name, and then no lookup is made.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = id == 0 ? null : current().findViewById(id);
        // Fails both for an unknown id name and for an id absent from the current screen.
        if (v == null) throw new AssertionError("no view " + idName + " on " + current());
        return v;
    }

    public void click(String idName) {
        // One step follows the click, so its immediate posts, toasts and started screens are
        // handled.
        view(idName).performClick();
        step();
    }

    public void page(String idName, int item) {
        ((android.support.v4.view.ViewPager) view(idName)).setCurrentItem(item);
        step();
    }

    /**
     * Sets the text without stepping; the next click or step processes any reaction.
     */
    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    /** The texts of the shown text views of the current screen. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        // Walks from the window's decor view, so title and dialog-free content texts are both
        // gathered in tree order.
        collect(current().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!v.isShown()) return;
        // Empty text views are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String toastText(Toast t) {
        // A toast with a custom view yields the shown texts inside it, joined by spaces.
        if (t.getView() != null) {
            List<String> texts = new ArrayList<String>();
            collect(t.getView(), texts);
            if (!texts.isEmpty()) return String.join(" ", texts);
        }
        try {
            // A plain toast's text is read from the shadow's private field by reflection.
            java.lang.reflect.Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(Shadow.extract(t)));
        } catch (ReflectiveOperationException e) {
            // Fallback: the latest toast's text, which may belong to a different toast when
            // several were shown.
            return ShadowToast.getTextOfLatestToast();
        }
    }

    private void screen(Activity a) {
        if (print) {
            // Runs pending main-looper work first so the printed texts include layout and text
            // updates posted during start.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("SCREEN: " + a.getClass().getName() + " " + texts());
        }
    }
}
