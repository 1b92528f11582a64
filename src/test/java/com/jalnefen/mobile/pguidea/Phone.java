package com.jalnefen.mobile.pguidea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ipc.pass.RemotePassService;
import standin.DevicePassService;

/**
 * The host's part of a phone, for running the app under Robolectric: it starts the launcher activity and then every
 * activity the app starts, hands results back to the caller, answers dialogs, screens and permission prompts as a
 * first-time user would (agree, allow, go on), prints each screen's visible texts and saves a PNG of it. It stops when
 * a screen stays still with nothing left to tap (the home screen), at the screen named stopAt, or when the app closes.
 */
public class Phone {
    /** The app's own Application on a phone of the pass's maker with its pass service (the stand-in), before the app starts. */
    public static class WithPassService extends com.jalnefen.mobile.pguidea.base.BaseApplication {
        /**
         * Runs before super.onCreate, so the app's own startup already sees the reset flag, the
         * device maker and the registered pass service.
         */
        @Override
        public void onCreate() {
            passUnsupported = false; // a new process: what an earlier test's application set starts over
            ShadowBuild.setManufacturer("samsung");
            ShadowServiceManager.addBinderService("com.samsung.android.pass.IPassService", RemotePassService.class, new DevicePassService());
            super.onCreate();
        }
    }

    /** What a first-time user taps to go on, by view id name: agree, OK/confirm, complete, skip/start. */
    static final List<String> GO_ON = Arrays.asList("btn_agree", "okBut", "confirmBut", "dialogbtn1", "completeBut", "skipImg");
    /**
     * The action and extras the framework's permission request uses; open() catches that action
     * and allow() answers with the same extra names.
     */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS",
            PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * QUIET_MS is how long a shown screen must stay unchanged to count as still (a third of it
     * before a screen is shown at all); LIMIT_MS is the most one play() may take.
     */
    static final long QUIET_MS = 1500, LIMIT_MS = 60000;

    /**
     * One activity on the stack: its controller, the Screen that started it and the request code
     * (-1 when not for result), whether it is resumed, and results waiting for it to resume.
     */
    static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen caller;
        Intent intent;
        int requestCode;
        boolean resumed = true;
        final List<Object[]> results = new ArrayList<>();
    }

    /**
     * Bottom to top, as the activity back stack; the last element is the screen in front.
     */
    private final List<Screen> stack = new ArrayList<>();
    private final File screens;
    private final String stopAt;
    private final PrintStream out;
    /** Every screen shown, in order: the activity's simple name, with " + dialog" or " + permission ..." when one was up. */
    public final List<String> shown = new ArrayList<>();
    /** The texts of every screen shown, in the same order. */
    public final List<List<String>> texts = new ArrayList<>();
    /** Intents the app handed to the system (not to one of its own activities). */
    public final List<Intent> outside = new ArrayList<>();
    /** The system's permission prompt the app opened, and the activity that asked. */
    private Intent permissionPrompt;
    private Activity permissionAsker;
    /**
     * Name and texts of the screen last shown, so the same still screen is recorded and tapped
     * only once; goOn clears it so the stop screen can be shown again.
     */
    private String lastShown;

    public Phone(File screens, String stopAt, PrintStream out) {
        this.screens = screens;
        this.stopAt = stopAt;
        this.out = out;
    }

    /** Opens the app from its launcher entry and plays on; returns the activity on top at the end (null: the app closed). */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears a kill left by an earlier play, which would otherwise end this one at once.
        ShadowProcess.clearKilledProcesses();
        out.println("application: " + app.getClass().getName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        out.println("launcher: " + launcher.getComponent().getClassName());
        bindableServices(app);
        // No caller and request code -1: the launcher activity is started, not for result.
        open(null, launcher, -1);
        return play();
    }

    /** The system runs the app's services when they are bound: each declared service, created, answers a bind. */
    private void bindableServices(Application app) {
        try {
            // Declared services come from the manifest through the package manager; the array is
            // null when none are declared.
            ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                // the push server starts the messaging service; the app binds none of it
                if (com.google.firebase.messaging.FirebaseMessagingService.class.isAssignableFrom(type)) continue;
                ComponentName component = new ComponentName(app.getPackageName(), info.name);
                // Each service is created and bound once here, and Robolectric hands its binder to
                // every later bindService for that component.
                Service service = Robolectric.setupService(type);
                shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // A declared class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /** Closes every activity, as swiping the app away does. */
    public void close() {
        while (!stack.isEmpty()) {
            // Top first, so each screen's caller is still on the stack when end() queues its
            // result.
            Screen screen = stack.remove(stack.size() - 1);
            screen.activity.finish();
            end(screen);
        }
        // Runs what finish and destruction posted before the next test or launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays on from the screen it stopped at (after the caller acted on it), to the next still screen. */
    public Activity goOn() {
        lastShown = null;
        return play();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    private Activity play() {
        // begin bounds the whole play by LIMIT_MS; still is when the screen last changed; state is
        // the last name and texts seen.
        long begin = System.currentTimeMillis(), still = begin;
        String state = null;
        while (System.currentTimeMillis() - begin < LIMIT_MS) {
            boolean changed;
            try {
                // Advancing the looper's clock by 100 ms runs posts delayed up to that much, not
                // only what is due now.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                changed = followActivities();
            } catch (RuntimeException e) {
                // on a phone killProcess does not return: what the app did after it never runs
                if (!ShadowProcess.wasKilled(Process.myPid()))
                    throw e;
                changed = false;
            }
            // Checked after every step: a killed process ends play() with null whatever the screen
            // shows.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                out.println("== the app ended its process");
                try {
                    close(); // what a fresh process starts without (e.g. MainActivity.introShown) is reset by onDestroy
                } catch (RuntimeException ignored) {
                }
                stack.clear();
                return null;
            }
            // Any start, finish or resume restarts the quiet time and idles again before the
            // screen is looked at.
            if (changed) {
                still = System.currentTimeMillis();
                continue;
            }
            if (stack.isEmpty()) {
                out.println("== the app has closed");
                return null;
            }
            Screen top = stack.get(stack.size() - 1);
            Dialog dialog = dialog();
            // A pending permission prompt is answered before anything else: it is recorded against
            // the asking screen, granted, and the loop goes on.
            if (permissionPrompt != null) {
                String[] asked = permissionPrompt.getStringArrayExtra(PERMISSION_NAMES);
                show(top.activity, null, " + permission " + String.join(",", asked));
                allow(permissionAsker, permissionPrompt, asked);
                permissionPrompt = null;
                continue;
            }
            // The screen's state is its name plus the texts of the dialog on top or, without one,
            // of the activity.
            String now = name(top.activity, dialog) + texts(dialog != null ? dialog.getWindow().getDecorView() : top.activity.getWindow().getDecorView());
            if (!now.equals(state)) {
                state = now;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > (dialog != null ? 300 : QUIET_MS / 3) && !now.equals(lastShown)) {
                lastShown = now;
                show(top.activity, dialog, dialog != null ? " + dialog" : "");
                // The stop screen is recorded before play() returns it, but nothing on it is
                // tapped.
                if (top.activity.getClass().getSimpleName().equals(stopAt))
                    return top.activity;
                View next = find(dialog != null ? dialog.getWindow().getDecorView() : top.activity.getWindow().getDecorView());
                if (next != null) {
                    out.println("-> tap " + next.getResources().getResourceEntryName(next.getId()));
                    next.performClick();
                    // After a tap the screen must settle again before the next decision.
                    state = null;
                }
            } else if (System.currentTimeMillis() - still > QUIET_MS && now.equals(lastShown)) {
                out.println("== stopped at " + top.activity.getClass().getSimpleName() + (dialog != null ? " + dialog" : ""));
                return top.activity;
            }
            try {
                // A short sleep between rounds lets background threads post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return top.activity;
            }
        }
        throw new AssertionError("no still screen after " + LIMIT_MS + " ms; shown: " + shown);
    }

    /** Starts what the app asked for and ends what it finished; true if anything changed. */
    private boolean followActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Reads from top() on every round, so an activity that starts another during its own setup
        // is followed in turn.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            open(stack.get(stack.size() - 1), started.intent, started.requestCode);
            changed = true;
        }
        for (Screen screen : new ArrayList<>(stack)) {
            // Any finishing or destroyed screen leaves the stack, not only the top one, and its
            // result is queued for its caller.
            if (screen.activity.isFinishing() || screen.activity.isDestroyed()) {
                stack.remove(screen);
                end(screen);
                changed = true;
            }
        }
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).resumed) {
            Screen top = stack.get(stack.size() - 1);
            // Queued results are delivered before resume, in the order the screens ended, as the
            // framework calls onActivityResult before onResume.
            for (Object[] result : top.results)
                shadowOf(top.activity).receiveResult((Intent) result[0], (Integer) result[1], (Intent) result[2]);
            top.results.clear();
            top.controller.resume();
            top.resumed = true;
            changed = true;
        }
        return changed;
    }

    private void open(Screen caller, Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved to an activity; a null component then means the
            // package manager found nothing to handle it.
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Permission requests never become screens: the intent and its asker wait for play() to
        // answer them.
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionPrompt = intent;
            permissionAsker = caller.activity;
            return;
        }
        // Anything outside the app's own package, or unresolved, goes to outside instead of being
        // opened.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            out.println("-> the app hands to the system: " + intent.toUri(0));
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // With FLAG_ACTIVITY_CLEAR_TOP and an instance of the class on the stack, the screens
        // above it are ended, the instance is paused if needed and gets the intent through
        // onNewIntent, and resumed false makes followActivities resume it with any results.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity.getClass() == type) {
                    while (stack.size() > i + 1) {
                        Screen above = stack.remove(stack.size() - 1);
                        above.activity.finish();
                        end(above);
                    }
                    Screen target = stack.get(i);
                    out.println("-> back to " + type.getSimpleName());
                    if (target.resumed) {
                        target.controller.pause();
                    }
                    target.controller.newIntent(intent);
                    target.resumed = false;
                    return;
                }
            }
        }
        // Records the caller as it looks before it is left, unless unchanged since last shown, so
        // screens passed through without a pause still appear in shown.
        if (caller != null)
            showIfNew(caller.activity);
        out.println("-> start " + type.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        // The caller is paused but stays on the stack; it is resumed only once it is on top again.
        if (caller != null && caller.resumed) {
            caller.controller.pause();
            caller.resumed = false;
        }
        Screen screen = new Screen();
        screen.caller = caller;
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        screen.activity = screen.controller.get();
        // Pushed before setup, so the new screen is already top while its creation runs.
        stack.add(screen);
        screen.controller.setup();
    }

    private void end(Screen screen) {
        // Screens the app already destroyed are only taken off; the others go through pause, stop
        // and destroy in that order.
        if (!screen.activity.isDestroyed()) {
            if (screen.resumed)
                screen.controller.pause();
            screen.controller.stop().destroy();
        }
        screen.resumed = false;
        // A result is queued only for a request code of 0 or more and a caller still on the stack.
        if (screen.caller != null && screen.requestCode >= 0 && stack.contains(screen.caller)) {
            ShadowActivity shadow = shadowOf(screen.activity);
            screen.caller.results.add(new Object[]{screen.intent, shadow.getResultCode(), shadow.getResultIntent()});
        }
    }

    /** Shows the activity (with its dialog, if one is up) unless it looks as when last shown. */
    private void showIfNew(Activity activity) {
        Dialog dialog = dialog();
        String now = name(activity, dialog) + texts(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
        if (!now.equals(lastShown)) {
            lastShown = now;
            show(activity, dialog, dialog != null ? " + dialog" : "");
        }
    }

    /** The user allows what the app asks for: the system grants it and answers the activity's request. */
    private void allow(Activity activity, Intent prompt, String[] asked) {
        out.println("-> allow " + String.join(",", asked));
        // Granting on the application makes later permission checks pass; the activity then gets
        // the names and all-granted results in the extras the framework uses.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, granted));
    }

    private static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first: the latest dialog still showing is the one on top.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        return null;
    }

    private static String name(Activity activity, Dialog dialog) {
        return activity.getClass().getSimpleName() + (dialog != null ? " + dialog" : "");
    }

    /** The first visible view the user would tap to go on. */
    private static View find(View view) {
        if (!view.isShown())
            return null;
        // Only views with an id, enabled and with a click listener are candidates; the first in
        // depth-first tree order whose id name is in GO_ON wins.
        if (view.getId() != View.NO_ID && view.isEnabled() && view.hasOnClickListeners()) {
            try {
                // Ids with no resource entry name throw NotFoundException and are passed over.
                if (GO_ON.contains(view.getResources().getResourceEntryName(view.getId())))
                    return view;
            } catch (android.content.res.Resources.NotFoundException ignored) {
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The visible texts of a view tree (TextViews and Buttons; an empty EditText by its hint). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and everything under them add nothing.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An EditText with no text counts by its hint; text is trimmed, line breaks become
            // spaces, and blank texts are dropped.
            CharSequence text = textView.getText().length() == 0 && view instanceof EditText ? textView.getHint() : textView.getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private void show(Activity activity, Dialog dialog, String what) {
        String name = activity.getClass().getSimpleName() + what;
        List<String> screenTexts = texts(activity.getWindow().getDecorView());
        if (dialog != null)
            screenTexts = texts(dialog.getWindow().getDecorView());
        shown.add(name);
        texts.add(screenTexts);
        // For the third shown screen "IntroActivity + dialog", " + " is one run of other
        // characters, so the file is 03-IntroActivity_dialog.png.
        File png = screens == null ? null : new File(screens, String.format("%02d-%s.png", shown.size(), name.replaceAll("[^A-Za-z0-9_.-]+", "_")));
        out.println("== screen " + shown.size() + ": " + name + (png == null ? "" : "  (" + png.getPath() + ")"));
        for (String text : screenTexts)
            out.println("   | " + text);
        if (png == null)
            return;
        try {
            save(activity, dialog, png);
        } catch (IOException | RuntimeException e) {
            out.println("   (no picture: " + e + ")");
        }
    }

    private static void save(Activity activity, Dialog dialog, File png) throws IOException {
        // 720 × 1280 px is 360 × 640 dp at the 2× density of xhdpi, the screen AppStartTest
        // configures.
        int w = 720, h = 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, w, h, View.MeasureSpec.EXACTLY);
        if (dialog != null) {
            // A half-transparent black layer goes over the activity, and the dialog is measured up
            // to the screen size and drawn centered on it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            int dw = decor.getMeasuredWidth(), dh = decor.getMeasuredHeight();
            decor.layout(0, 0, dw, dh);
            canvas.save();
            canvas.translate((w - dw) / 2f, (h - dh) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // Creates the screens folder on first use; the picture is written whole as PNG at quality
        // 100.
        png.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void draw(View root, Canvas canvas, int w, int h, int mode) {
        // Laid out at exactly the bitmap size before drawing, so the whole tree fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        root.layout(0, 0, w, h);
        root.draw(canvas);
    }
}
