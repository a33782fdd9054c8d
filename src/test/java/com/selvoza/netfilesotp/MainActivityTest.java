/*
 * Robolectric tests of MainActivity: the TOTP function checked against fixed vectors, the code and
 * ring shown with a stored secret, and the hand-offs to and from SetupActivity. Every test starts
 * from its own preferences file, and secrets are written with commit so they are on disk before
 * the activity is built. Each activity the app starts is taken from the shadow's queue and built
 * by follow. Waits that depend on the app's work go through Wait.until, which idles in real-time
 * steps.
 */
package com.selvoza.netfilesotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.animation.Animation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/**
 * Native graphics mode lets the TimeCircle really draw, which the real draw traversals in setUp
 * rely on to advance its animation.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sixteen Base32 characters, 80 bits, which decode to a 10-byte HMAC key.
     */
    static final String SECRET = "JBFHX9CSUMMI2IFV";

    @Before
    public void setUp() {
        // As on a device: frames only as the clock moves (the endless sweep never lets an idle
        // end otherwise), and the ring's animation driven by real drawing.
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    SharedPreferences preferences() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Builds the activity that {@code from} started last, as the system would, after checking its class. */
    <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so calling follow again on the
        // same activity reads the next start.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so onResume makes its secret check here.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    @Test
    public void withoutSecretSetupOpensWithTheUserFieldFocused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetupActivity setup = follow(main, SetupActivity.class);
        Wait.until(() -> setup.userTextField.isFocused());
    }

    @Test
    public void codesMatchTheRfc6238Sha1Vectors() {
        // 59 s is counter 59 / 30 = 1, and 1111111109 s is counter 37037036, so both lie inside a
        // single window and the results are fixed.
        assertEquals("287082", MainActivity.generateCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59));
        assertEquals("081804", MainActivity.generateCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1111111109));
    }

    @Test
    public void showsTheCurrentCodeAndSweepsTheRingThroughEachWindow() throws Exception {
        // Not in the last seconds of a window, so the first sweep outlasts the check that it moves.
        long left = 30000 - System.currentTimeMillis() % 30000;
        // With less than 5 s left, this sleeps into the next window so the 600 ms check below
        // still falls inside the first sweep.
        if (left < 5000) {
            Thread.sleep(left);
        }
        preferences().edit().putString("secret", SECRET).commit();
        // The code is taken before and after the build, and either one is accepted, because a
        // window boundary can pass while the activity is created.
        String before = MainActivity.generateCode(SECRET, System.currentTimeMillis() / 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String after = MainActivity.generateCode(SECRET, System.currentTimeMillis() / 1000);
        String shown = main.codeTextView.getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        // The first frame starts the sweep, the next ones move it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float angle = main.timeCircle.getAngle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A growing angle shows that the sweep is driven by frames and is not just set once.
        assertTrue(main.timeCircle.getAngle() > angle);

        // At the end of the window the next sweep starts.
        Animation first = main.timeCircle.getAnimation();
        // Thirty-one one-second steps cover more than a full 30 s window, so the end of the window
        // must come within them; the loop exits as soon as a new animation replaces the first.
        for (int i = 0; i < 31 && main.timeCircle.getAnimation() == first; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // onAnimationEnd posts showCode, which starts a new TimeCircleAnimation object, so a
        // different instance shows the next window began.
        assertNotSame(first, main.timeCircle.getAnimation());
    }

    @Test
    public void setupButtonCancelAndReset() throws Exception {
        preferences().edit().putString("secret", SECRET).putString("introduction", "done").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.setupButton).performClick();
        SetupActivity setup = follow(main, SetupActivity.class);
        // With a secret stored, setup can be cancelled.
        assertTrue(setup.findViewById(R.id.cancelButton).isEnabled());

        setup.findViewById(R.id.cancelButton).performClick();
        Wait.until(() -> shadowOf(setup).peekNextStartedActivity() != null);
        follow(setup, MainActivity.class);
        // Cancel returns to MainActivity and leaves the secret untouched.
        assertEquals(SECRET, preferences().getString("secret", ""));

        // The same SetupActivity instance is reused, since follow did not finish it.
        setup.findViewById(R.id.resetButton).performClick();
        Wait.until(() -> shadowOf(setup).peekNextStartedActivity() != null);
        MainActivity afterReset = follow(setup, MainActivity.class);
        // Reset writes empty strings and does not remove the keys, so the default null is never
        // returned here.
        assertEquals("", preferences().getString("secret", null));
        assertEquals("", preferences().getString("introduction", null));
        // The new MainActivity finds no secret in onResume and opens setup again, this time with
        // cancel disabled.
        assertFalse(follow(afterReset, SetupActivity.class).findViewById(R.id.cancelButton).isEnabled());
    }
}
