package com.normezo.mdmedical;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would and as a user does: the launcher activity from the manifest, each
 * activity that the app starts (with the result handed back when it finishes), clicks, typed text,
 * back, and the clock. Each screen reached is printed with its visible texts when a stream is
 * given.
 */
public final class AppDriver {
    private static final long STEP_MS = 100;

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final PrintStream out;
    private Activity anchor;
    /** The screens opened so far, in order. */
    public final List<Class<?>> opened = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public AppDriver(PrintStream out) {
        this.out = out;
        // Rx timers (the login button's 2 s throttle) run on the app's clock, as its handlers do
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> AndroidSchedulers.mainThread());
    }

    /** Starts the manifest's launcher activity, as a tap on the app icon does. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertTrue("no launcher activity in the manifest", !found.isEmpty());
        main.setClassName(main.getPackage(), found.get(0).activityInfo.name);
        return open(main, -1);
    }

    /** The intents that the app sent outside itself (system screens, other apps), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** Closes every screen, as the system does when the app's task goes away. */
    public void quit() {
        while (!stack.isEmpty()) {
            close(stack.pop(), false);
        }
    }

    /** From the start, through the terms, the login and the first-run profile, to the main screen. */
    public com.normezo.mdmedical.ui.ECGMeasureActivity openMainScreen(String user, String password) throws Exception {
        launch();
        run(2500);
        if (current() instanceof com.normezo.mdmedical.ui.AgreementActivity) {
            click(R.id.btn_agree);
        }
        waitForScreen(com.normezo.mdmedical.ui.login.LoginActivity.class);
        type(R.id.user_name, user);
        type(R.id.password, password);
        click(R.id.login);
        com.normezo.mdmedical.ui.NewUserActivity newUser = waitForScreen(com.normezo.mdmedical.ui.NewUserActivity.class);
        waitFor("the profile loaded", () -> org.robolectric.util.ReflectionHelpers.getField(newUser, "profile") != null);
        click(R.id.item_gender);
        click(R.id.confirm);
        click(R.id.item_birthday);
        click(R.id.iv_confirm);
        click(R.id.item_height);
        back();
        click(R.id.item_weight);
        back();
        click(R.id.btn_finish);
        waitForScreen(com.normezo.mdmedical.ui.BindGuideActivity.class);
        click(R.id.btn_skip);
        waitForScreen(com.normezo.mdmedical.ui.NoticeActivity.class);
        click(R.id.btn_agree);
        return waitForScreen(com.normezo.mdmedical.ui.ECGMeasureActivity.class);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the clock for the given time, following the screens that the app opens. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP_MS) {
            looper().idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            follow();
        }
    }

    /** Runs the app until the condition holds, waiting for its background threads. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            looper().idle();
            follow();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            looper().poll(50);
        }
    }

    /** Runs a call off the main thread, as the app's own server calls run, while the app runs on. */
    public <T> T background(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> result = executor.submit(call);
        waitFor("a background call", result::isDone);
        executor.shutdown();
        return result.get();
    }

    /** Waits until a screen of the given class is on top, and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    public void click(int id) {
        View view = find(id);
        assertTrue("not clickable: " + view, view.isEnabled());
        view.performClick();
        settle();
    }

    /** Clicks the shown view whose text starts with the given one (a list row, a dialog button). */
    public void clickText(String text) {
        View view = findText(current().getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = findText(dialog.getWindow().getDecorView(), text);
        }
        assertTrue("no text " + text + " in " + texts(), view != null);
        view.performClick();
        settle();
    }

    /** Clicks the list row (the clickable view around the text) that shows the given text. */
    public void clickRow(String text) {
        View view = findText(current().getWindow().getDecorView(), text);
        assertTrue("no text " + text + " in " + texts(), view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View findText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** Presses back on the top screen or its dialog. */
    public void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    /** The top one of the dialogs still shown (a loading dialog over it may have gone). */
    private static Dialog shownDialog() {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() ? shown : dialog;
        }
        return dialog;
    }

    public View find(int id) {
        Dialog dialog = shownDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = current().findViewById(id);
        }
        assertTrue("no view " + id + " on " + current(), view != null);
        return view;
    }

    /** The texts a user sees: the top screen's, and those of a dialog shown over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        } else if (view instanceof WebView) {
            texts.add("[web " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void settle() {
        looper().idle();
        follow();
    }

    /** Opens the activities that the app started and closes the finished ones. */
    private void follow() {
        int screens;
        do {
            screens = opened.size() + stack.size();
            followOnce();
        } while (screens != opened.size() + stack.size());
    }

    private void followOnce() {
        List<ShadowActivity.IntentForResult> batch = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // the started activities are kept for the whole app: any of its activities reads them
        // (most recent first)
        while ((next = shadowOf(anchor).getNextStartedActivityForResult()) != null) {
            shadowOf(anchor).getNextStartedActivity();
            batch.add(0, next);
        }
        // a task cleared by a later start ends the starts before it, as Android does
        for (int i = batch.size() - 1; i > 0; i--) {
            if ((batch.get(i).intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                batch.subList(0, i).clear();
                break;
            }
        }
        for (ShadowActivity.IntentForResult started : batch) {
            Intent intent = started.intent;
            if (intent.getComponent() == null) {
                print("-> outside the app: " + intent.getAction() + " " + intent.getData());
                outside.add(intent);
                continue;
            }
            if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    close(stack.pop(), false);
                }
            }
            Screen existing = find(intent.getComponent().getClassName());
            if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.peek() != existing) {
                    close(stack.pop(), false);
                }
                existing.controller.newIntent(intent);
                continue;
            }
            if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
            }
            open(intent, started.requestCode);
        }
        boolean closed = false;
        while (!stack.isEmpty() && stack.peek().controller.get().isFinishing()) {
            close(stack.pop(), true);
            closed = true;
        }
        if (closed && !stack.isEmpty()) {
            stack.peek().controller.restart().resume();
            looper().idle();
            print(current());
        }
        // a screen that finished beneath the top one leaves the stack too
        stack.removeIf(screen -> screen != stack.peek() && screen.controller.get().isFinishing()
                && close(screen, false));
    }

    private Screen find(String className) {
        for (Screen screen : stack) {
            if (screen.controller.get().getClass().getName().equals(className)) {
                return screen;
            }
        }
        return null;
    }

    private Activity open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(new Screen(controller, requestCode));
            anchor = controller.get();
            opened.add(type);
            controller.setup();
            looper().idle();
            print(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean close(Screen screen, boolean deliverResult) {
        Activity activity = screen.controller.get();
        screen.controller.pause().stop().destroy();
        if (deliverResult && screen.requestCode >= 0 && !stack.isEmpty()) {
            try {
                Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class,
                        int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(stack.peek().controller.get(), screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    private void print(Activity activity) {
        if (out != null && activity != null) {
            out.println("== " + activity.getClass().getSimpleName() + ": " + texts());
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    private static ShadowPausedLooper looper() {
        return (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    }
}
