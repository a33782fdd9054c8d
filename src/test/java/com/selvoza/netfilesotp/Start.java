package com.selvoza.netfilesotp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start: Robolectric as the app's host, run by ./start ADDRESS through JUnitCore (surefire does
 * not pick it up). It launches the manifest's launcher activity, follows each activity the app
 * starts, and stands in for the phone's screen and touch: one action a line from standard input
 * (type ID TEXT, press ID, done ID, focus ID, wait N), then the screen after the app has settled.
 * A showing dialog is closed with its OK before the next action.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Start {

    String address = System.getProperty("address");
    ActivityController<? extends Activity> controller;
    Activity activity;
    boolean opened;

    @Test
    public void run() throws Exception {
        // As on a device: frames only as the clock moves, and animations driven by real drawing.
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);

        open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            act(line.trim().split(" ", 3));
            settle();
        }
    }

    /** Builds the activity of the intent in the same application, as the system would. */
    void open(Intent intent) throws ClassNotFoundException {
        if (controller != null) {
            controller.pause().stop();
        }
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        opened = true;
        if (activity instanceof SetupActivity) {
            SetupActivity setup = (SetupActivity) activity;
            setup.baseUrl = setup.baseUrl.replace("https://service.example/", address);
        }
    }

    void act(String[] words) throws Exception {
        if (words[0].equals("wait") && words.length > 1) {
            idle(Integer.parseInt(words[1]) * 1000L);
            return;
        }
        int id = words.length > 1 ? activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()) : 0;
        View view = id == 0 ? null : activity.findViewById(id);
        if (!words[0].matches("type|press|done|focus")) {
            System.out.println("unknown action: " + words[0]);
        }
        else if (view == null) {
            System.out.println("unknown id: " + (words.length > 1 ? words[1] : ""));
        }
        else if (words[0].equals("type")) {
            ((TextView) view).setText(words.length > 2 ? words[2] : "");
        }
        else if (words[0].equals("press")) {
            view.performClick();
        }
        else if (words[0].equals("done")) {
            ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        else {
            view.requestFocus();
        }
    }

    /** Lets millis pass on the real clock and the host's clock together, following started activities. */
    void idle(long millis) throws Exception {
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < millis; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                open(started);
            }
        }
    }

    /**
     * Idles a second at a time until no activity indicator shows and no activity opened in that
     * second, 10 s at most, then prints the screen.
     */
    void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            opened = false;
            idle(1000);
            View indicator = activity.findViewById(R.id.activityIndicator);
            if (!opened && (indicator == null || indicator.getVisibility() != View.VISIBLE)) {
                break;
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        System.out.println();
    }

    /** One line for each view of the app's with an id that shows on the screen. */
    void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view.getId() != View.NO_ID && activity.getResources().getResourcePackageName(view.getId()).equals(activity.getPackageName())) {
            StringBuilder line = new StringBuilder(activity.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                line.append(": \"").append(text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text)).append('"');
                if (text.getHint() != null) {
                    line.append(" hint \"").append(text.getHint()).append('"');
                    if (text.getCurrentHintTextColor() == activity.getColor(R.color.textFieldRed)) {
                        line.append(" (red)");
                    }
                }
            }
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            if (view instanceof TimeCircle) {
                line.append(": angle ").append(Math.round(((TimeCircle) view).getAngle()));
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
