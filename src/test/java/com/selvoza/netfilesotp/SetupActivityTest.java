/*
 * Tests of SetupActivity's steps against the account server stub, which runs as a separate JVM on
 * a free loopback port. The steps are login, mobile number, TAN, and the stored secret. Each test
 * gets a fresh server and points the activity's baseUrl at it. The server's standard output is the
 * only way to learn a sent TAN and its id. Answers are awaited through the activity indicator, and
 * error answers are read from the latest AlertDialog. A few tests feed the result handlers
 * directly, without a network.
 */
package com.selvoza.netfilesotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    Process server;
    BufferedReader serverOutput;
    SetupActivity activity;

    @Before
    public void setUp() throws Exception {
        // Uses the single-file source launcher of the test JVM's own java. Port 0 lets the stub
        // pick a free port. Anna and carl have no mobile number and bob has one, so the two paths
        // through setup both occur.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AccountServer.java", "0",
                "anna:pw", "carl:pw", "bob:pw:+491701234567").redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The server prints its address before anything else, so the first line always gives the
        // URL, ending in "/".
        String address = serverOutput.readLine().replace("listening on ", "");
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // All requests go to the stub from here on, because only this prefix of baseUrl is
        // swapped.
        activity.baseUrl = activity.baseUrl.replace("https://service.example/", address);
    }

    @After
    public void tearDown() {
        // Ends the server JVM, so the next test starts with fresh accounts and TANs.
        server.destroy();
    }

    /** Presses send, or gives field the keyboard's Done action, and waits until the answer is handled. */
    void send(EditText field) throws InterruptedException {
        if (field == null) {
            activity.findViewById(R.id.sendButton).performClick();
        }
        else {
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // The indicator goes back to GONE once an answer, success or error, has been handled, so
        // the wait covers every outcome.
        Wait.until(() -> activity.findViewById(R.id.activityIndicator).getVisibility() == View.GONE);
    }

    /** The next SMS the stand-in printed: "SMS to NUMBER: TAN T id I" split on spaces. */
    String[] nextSms() throws Exception {
        // For "SMS to +49151 TAN 123456 id AB3" the parts are [0] SMS, [1] to, [2] "+49151:", [3]
        // TAN, [4] 123456, [5] id, [6] AB3; the tests below read indexes 2, 4 and 6.
        return serverOutput.readLine().split(" ");
    }

    void assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }

    @Test
    public void emptyFieldTurnsAllHintsRedAndFocusClearsItsOwn() {
        int red = activity.getColor(R.color.textFieldRed);
        activity.userTextField.setText("anna");
        activity.findViewById(R.id.sendButton).performClick();

        // All four hints turn red, even the user field that holds text, and the step does not
        // advance.
        for (EditText field : new EditText[] {activity.userTextField, activity.passwordTextField, activity.mobileTextField, activity.tanTextField}) {
            assertEquals(red, field.getCurrentHintTextColor());
        }
        activity.passwordTextField.requestFocus();
        // Focus clears the red only on the focused field; the others stay red.
        assertEquals(activity.defaultHintColor, activity.passwordTextField.getCurrentHintTextColor());
        assertEquals(red, activity.userTextField.getCurrentHintTextColor());
        assertEquals(0, activity.setupState);
    }

    @Test
    public void accountWithoutMobileGoesThroughAllStepsAndStoresTheSecret() throws Exception {
        activity.userTextField.setText("anna");
        activity.passwordTextField.setText("pw");
        send(null);
        assertEquals(1, activity.setupState);

        activity.mobileTextField.setText("+4915112345678");
        send(null);
        String[] sms = nextSms();
        // Index 2 keeps the colon that follows the number in the line.
        assertEquals("+4915112345678:", sms[2]);
        assertEquals(2, activity.setupState);
        String tanText = ((TextView) activity.findViewById(R.id.descriptionTanTextView)).getText().toString();
        // The TAN description must contain the sent id and no longer contain the _id_ placeholder.
        assertTrue(tanText, tanText.contains(" " + sms[6]) && !tanText.contains("_id_"));

        activity.tanTextField.setText(sms[4]);
        send(null);
        String secret = activity.preferences.getString("secret", "");
        // The secret is 16 characters of the Base32 alphabet, as the stub issues it.
        assertTrue(secret, secret.matches("[A-Z2-7]{16}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void accountWithMobileGoesStraightToTheTan() throws Exception {
        activity.userTextField.setText("bob");
        activity.passwordTextField.setText("pw");
        send(null);
        // Bob's stored number gets the SMS at once, so the mobile step is skipped.
        assertEquals("+491701234567:", nextSms()[2]);
        assertEquals(2, activity.setupState);
        assertEquals(activity.getString(R.string.sendButton_done), ((TextView) activity.findViewById(R.id.sendButton)).getText().toString());
    }

    @Test
    public void errorAnswersShowTheirDialogs() throws Exception {
        activity.userTextField.setText("carl");
        activity.passwordTextField.setText("wrong");
        send(null);
        // A wrong password gives the login error and stays at step 0.
        assertDialog(R.string.errorLoginTitle);
        assertEquals(0, activity.setupState);

        activity.passwordTextField.setText("pw");
        send(null);
        activity.mobileTextField.setText("12ab");
        send(null);
        // "12ab" does not pass the stub's number pattern, so the step stays at 1.
        assertDialog(R.string.errorInvalidMobileTitle);
        assertEquals(1, activity.setupState);

        activity.mobileTextField.setText("0151123456");
        send(null);
        String tan = nextSms()[4];
        // Picks a six-digit value that surely differs from the real TAN.
        activity.tanTextField.setText(tan.equals("000000") ? "111111" : "000000");
        send(null);
        assertDialog(R.string.errorSecurityCodeTitle);
        // A failed TAN stores nothing, but the stub keeps the TAN, so it can still be used below.
        assertEquals("", activity.preferences.getString("secret", ""));

        // Binding to port 0 and closing again yields a port with no listener, so the request
        // fails, RequestHandler gives "", and the connection error is shown.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        activity.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        activity.tanTextField.setText(tan);
        send(null);
        assertDialog(R.string.errorConnectionTitle);
        // A connection error leaves the user at the TAN step.
        assertEquals(2, activity.setupState);
    }

    /** Hands result to handler as the request thread does. */
    void answer(Handler handler, String result) {
        // dispatchMessage runs the handler at once on this thread, so no looper idling is needed.
        Message msg = handler.obtainMessage();
        msg.getData().putString("result", result);
        handler.dispatchMessage(msg);
    }

    @Test
    public void tooShortAnswersLeaveTheStepAsItIs() {
        // Answers that lack the expected field must neither advance the step nor store a secret.
        answer(activity.doRequestCheckMobileResultHandler, "{\"id\":1}");
        answer(activity.doRequestSetMobileResultHandler, "{\"id\":1}");
        answer(activity.doRequestGetSecretResultHandler, "{\"response\":\"\"}");
        assertEquals(0, activity.setupState);
        assertEquals("", activity.preferences.getString("secret", ""));
    }

    @Test
    public void doneInThePasswordFieldSends() throws Exception {
        activity.userTextField.setText("anna");
        activity.passwordTextField.setText("pw");
        // The keyboard's Done action in the password field sends just as the button does.
        send(activity.passwordTextField);
        assertEquals(1, activity.setupState);
    }
}
