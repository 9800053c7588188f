/*
 * Runs the app under Robolectric from a plain main: main runs the single test, which starts
 * MainActivity, optionally clicks the view whose text matches a label and follows any activity
 * that click starts. While it waits, queued service starts go to start(), which keeps one
 * ServiceController per component in services and skips the bind records of components listed in
 * bound. The same depth-first view walk, texts(), both finds the label and collects the texts
 * written out at the end, next to a PNG of the final screen.
 */
package com.bradavik.avengedsevenfold;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command's host, not a test: runs the app from its launcher activity, taps the item
 * labelled -Dopen=LABEL, does the host's part for -Dwait=MILLIS (3000), then writes the screen to
 * OUT/screen.png and its texts to OUT/texts.txt and stdout (-Dout=OUT, target/start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Running the class through JUnitCore lets RobolectricTestRunner set up the Android
        // environment that a bare main would lack.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The services' worker threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * services holds the controller in use for each component; bound holds the components wired by
     * bind, whose bind records start() must ignore.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ComponentName> bound = new ArrayList<>();
    /**
     * Incremented before each start, so the first onStartCommand receives id 1 and every later one
     * a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String open = System.getProperty("open");
        File out = new File(System.getProperty("out", "target/start"));
        Application app = RuntimeEnvironment.getApplication();
        // Any source plays as a three-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        List<String> notes = new ArrayList<>();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (open != null) {
            // The texts collected here are thrown away; only the first view in depth-first order
            // whose text equals open matters.
            View item = texts(activity.getWindow().getDecorView(), new ArrayList<>(), open);
            if (item == null) {
                throw new IllegalArgumentException("No item labelled " + open);
            }
            item.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // A player binds the download cache: it is created and its binder handed over as Android would.
                bind(app, AudioCacheService.class);
                // The new activity is built with the started intent so its extras reach it, and it
                // replaces the first one for the screenshot and texts.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                notes.add("Opened outside the app: " + next.getAction() + " " + next.getData());
            }
            // Long.getLong falls back to 3000 when -Dwait is absent or unparsable; with
            // -Dwait=1000 the 50 ms sleep allows at most 20 rounds.
            long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
            while (System.currentTimeMillis() < end) {
                Intent intent;
                // Services are drained before the clock moves, so a start posted by a handler in
                // one round is run at the start of the next.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    start(intent);
                }
                // idleFor runs main-looper tasks due within 50 ms of virtual time, while the real
                // sleep gives service worker threads time to progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
        // Only the most recent toast is reported; earlier ones are lost.
        if (ShadowToast.getTextOfLatestToast() != null) {
            notes.add("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        out.mkdirs();
        View decor = activity.getWindow().getDecorView();
        // The decor's size comes from the layout done by setup(); createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        List<String> texts = new ArrayList<>();
        texts.add("Screen: " + activity.getClass().getSimpleName());
        // A null label never equals a text, so the walk covers the whole visible tree.
        texts(decor, texts, null);
        texts.addAll(notes);
        try (PrintWriter writer = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
            for (String text : texts) {
                writer.println(text);
                System.out.println(text);
            }
        }
    }

    /**
     * The service is created but not started, and its onBind binder is registered for this intent
     * so the app's bindService receives it.
     */
    private void bind(Application app, Class<? extends Service> cls) {
        ComponentName name = new ComponentName(app, cls);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        services.put(name, controller);
        bound.add(name);
    }

    /** Runs a started service as Android would: one instance at a time, created when needed. */
    private void start(Intent intent) throws Exception {
        ComponentName name = intent.getComponent();
        // Robolectric records a bind as a start too; a bind's intent names no action.
        if (name == null || (bound.contains(name) && intent.getAction() == null)) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(name);
        // A controller is replaced only for an unbound service that has stopped itself; otherwise
        // the same instance gets the new command.
        if (controller != null && !bound.contains(name) && shadowOf(controller.get()).isStoppedBySelf()) {
            // An IntentService finishes its queue on its own thread; others are destroyed.
            if (!(controller.get() instanceof IntentService)) {
                controller.destroy();
            }
            controller = null;
        }
        if (controller == null) {
            // The class is loaded by name from the intent's component, and the intent is passed to
            // the controller at build time.
            controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Adds the texts shown under view; returns the view showing label, if any. */
    private static View texts(View view, List<String> texts, String label) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            // The text just added is compared with the label exactly, including case.
            if (texts.get(texts.size() - 1).equals(label)) {
                return view;
            }
        }
        View found = null;
        // The loop runs only for ViewGroups and stops at the first child subtree that returns a
        // match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && found == null; i++) {
            found = texts(((ViewGroup) view).getChildAt(i), texts, label);
        }
        return found;
    }
}
