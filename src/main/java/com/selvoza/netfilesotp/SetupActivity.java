/*
 * Runs a three-step enrollment: the user enters credentials, then a mobile number if the service
 * asks for one, then a TAN, and the service's final reply is stored as the "secret" preference
 * before MainActivity opens. Each send posts form data from a background thread and hands the
 * reply to a Handler on the main thread. That Handler either shows an error dialog, advances the
 * step through switchSetupState, or saves the secret. The four text fields sit side by side, and
 * each step change slides them by multiples of the display width. sendButtonPressed reads
 * setupState to decide which request to send.
 */
package com.selvoza.netfilesotp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class SetupActivity extends Activity {
    
    /**
     * Opened in onCreate from a private preferences file; the editor below is shared by
     * setNewSecret and resetButtonPressed.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * 0 = credentials, 1 = mobile number, 2 = TAN, 3 = MainActivity started; only switchSetupState
     * assigns it.
     */
    public int setupState = 0;
    /**
     * Pixel width read once in onCreate and used as the slide unit: factor 1 parks a view one
     * screen right, -1 one screen left, 0 at its layout position.
     */
    public int displayWidth;
    public String baseUrl;
    /**
     * Only read in onCreate, so it must be set before onCreate runs to switch baseUrl to the dev
     * host.
     */
    public boolean devRequest = false;
    /**
     * Lets markTextFieldRed(false) restore the hint color after a field was marked red.
     */
    public int defaultHintColor;
    
    public EditText userTextField, passwordTextField, mobileTextField, tanTextField;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before every findViewById call below.
        setContentView(R.layout.activity_setup);
        
        Context c = getApplicationContext();
        preferences = c.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        
        displayWidth = getDisplayWidth();
        
        // Read before changeViewObjects or any marking runs, so it is the layout's own hint color.
        defaultHintColor = ((TextView)findViewById(R.id.userTextField)).getCurrentHintTextColor();
        
        baseUrl = "https://service.example/;internal&action=get.sharedSecret.action";
        if (devRequest) {
            baseUrl = "https://dev.service.example/;internal&action=get.sharedSecret.action";
        }
        
        // These references must be assigned before changeViewObjects, because
        // setupTextViewActionHandler attaches listeners to them.
        userTextField = findViewById(R.id.userTextField);
        passwordTextField = findViewById(R.id.passwordTextField);
        mobileTextField = findViewById(R.id.mobileTextField);
        tanTextField = findViewById(R.id.tanTextField);
        
        changeViewObjects();
        
        // A one-shot timer focuses the user field 100 ms after onCreate. cancel() ends the timer
        // thread after its only run, and runOnUiThread is needed because TimerTask runs off the
        // main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        focusTextField(findViewById(R.id.userTextField), true);
                    }
                });
            }
        }, 100);
    }
    
    /**
     * commit writes synchronously on the calling thread. A non-empty value here is what later
     * enables the cancel button in changeViewObjects.
     */
    void setNewSecret(String secretString) {
        preferencesEditor.putString("secret", secretString);
        preferencesEditor.commit();
    }
    
    /**
     * Sets up the step 0 layout without animation by parking the mobile and TAN views one screen
     * to the right.
     */
    public void changeViewObjects() {
        //hide invisible elements
        findViewById(R.id.mobileTextField).setTranslationX(displayWidth);
        findViewById(R.id.tanTextField).setTranslationX(displayWidth);
        findViewById(R.id.descriptionMobileTextView).setTranslationX(displayWidth);
        findViewById(R.id.descriptionTanTextView).setTranslationX(displayWidth);
        
        //set cancel button state
        boolean enabled = !"".equals(preferences.getString("secret", ""));
        // A stored secret means setup already succeeded once, so cancelling back is allowed; with
        // no secret stored the default "" keeps the button disabled.
        setCancelButtonEnabled(enabled);
        
        //change progress bar interpolator
        ProgressBar progBar = findViewById(R.id.activityIndicator);
        progBar.setInterpolator(new LinearInterpolator());
        
        setupTextViewActionHandler();
    }
    
    /**
     * Changes both the enabled flag and the text color, so the disabled look matches the state.
     */
    public void setCancelButtonEnabled(boolean enabled) {
        Button b = findViewById(R.id.cancelButton);
        b.setEnabled(enabled);
        b.setTextColor(getResources().getColor(enabled ? R.color.tint : R.color.buttonDisabled));
    }
    
    /**
     * Full width of the default display in pixels, margins not subtracted.
     */
    public int getDisplayWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        Context c = getApplicationContext();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        
        return metrics.widthPixels;
    }
    
    /**
     * Logs to stdout and shows a dialog whose OK button only closes it. The dialog does not block,
     * so callers carry on right after this returns.
     */
    public void showError(String title, String message) {
        System.out.println("Error message: " + message + " (title: " + title + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    
    //used by switchSetupState
    public void moveViewToCenterWithFactor(View v, int factor) {
        // Animates from the current translation over 500 ms; e.g. width 1080 and factor -1 slides
        // to -1080.
        v.animate().translationX(displayWidth*factor).setDuration(500).start();
    }
    
    /**
     * Works as a table of target positions per step. setupState still holds the previous step
     * while a branch runs, because it is assigned only at the end; the step 2 branch needs that.
     */
    public void switchSetupState(int targetSetupState) {
        // Hides the keyboard and clears focus before the new step focuses its own field.
        resignFocusOfAllTextFields();
        if (targetSetupState == 0) {
            moveViewToCenterWithFactor(findViewById(R.id.descriptionMobileTextView), 1);
            moveViewToCenterWithFactor(findViewById(R.id.descriptionTanTextView), 1);
            
            moveViewToCenterWithFactor(findViewById(R.id.userTextField), 0);
            moveViewToCenterWithFactor(findViewById(R.id.passwordTextField), 0);
            moveViewToCenterWithFactor(findViewById(R.id.mobileTextField), 1);
            moveViewToCenterWithFactor(findViewById(R.id.tanTextField), 1);
            
            ((Button)findViewById(R.id.sendButton)).setText(getString(R.string.sendButton_next));
            focusTextField(userTextField, true);
        }
        else if (targetSetupState == 1) {
            moveViewToCenterWithFactor(findViewById(R.id.descriptionMobileTextView), 0);
            moveViewToCenterWithFactor(findViewById(R.id.descriptionTanTextView), 1);
            
            moveViewToCenterWithFactor(findViewById(R.id.userTextField), -1);
            moveViewToCenterWithFactor(findViewById(R.id.passwordTextField), -1);
            moveViewToCenterWithFactor(findViewById(R.id.mobileTextField), 0);
            moveViewToCenterWithFactor(findViewById(R.id.tanTextField), 1);
            
            ((Button)findViewById(R.id.sendButton)).setText(getString(R.string.sendButton_next));
            focusTextField(mobileTextField, true);
        }
        else if (targetSetupState == 2) {
            // From step 0, the check-mobile reply jumps straight here, so the mobile views never
            // moved left and stay parked right (1). From step 1 they slide out to the left (-1).
            moveViewToCenterWithFactor(findViewById(R.id.descriptionMobileTextView), (setupState==0) ? 1 : -1);
            moveViewToCenterWithFactor(findViewById(R.id.descriptionTanTextView), 0);
            
            moveViewToCenterWithFactor(findViewById(R.id.userTextField), -1);
            moveViewToCenterWithFactor(findViewById(R.id.passwordTextField), -1);
            moveViewToCenterWithFactor(findViewById(R.id.mobileTextField), (setupState==0) ? 1 : -1);
            moveViewToCenterWithFactor(findViewById(R.id.tanTextField), 0);
            
            ((Button)findViewById(R.id.sendButton)).setText(getString(R.string.sendButton_done));
            focusTextField(tanTextField, true);
        }
        else if (targetSetupState == 3) {
            // Step 3 moves no views; it only opens MainActivity.
            Intent mainActivity = new Intent(this, MainActivity.class);
            startActivity(mainActivity);
        }
        // Stored even for values outside 0 to 3, which change no views.
        setupState = targetSetupState;
    }
    
    /**
     * Clears "secret" and "introduction" to empty strings; empty is the value changeViewObjects
     * treats as no secret. It then opens MainActivity on the UI thread after the same 100 ms timer
     * pattern used in onCreate.
     */
    public void resetButtonPressed(View v) {
        preferencesEditor.putString("secret", "");
        preferencesEditor.putString("introduction", "");
        preferencesEditor.commit();
        
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resignFocusOfAllTextFields();
                        
                        Intent mainActivity = new Intent(SetupActivity.this, MainActivity.class);
                        startActivity(mainActivity);
                    }
                });
            }
        }, 100);
    }
    
    /**
     * Same delayed navigation as reset, but it leaves preferences untouched; the button is only
     * enabled when a secret exists.
     */
    public void cancelButtonPressed(View v) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resignFocusOfAllTextFields();
                        
                        Intent mainActivity = new Intent(SetupActivity.this, MainActivity.class);
                        startActivity(mainActivity);
                    }
                });
            }
        }, 100);
    }
    
    /**
     * All four fields are read each time because later steps resend the user and password from
     * step 0. Fields are moved, never cleared, so those values remain. Hints are reset first, and
     * an empty required field then turns every hint red, not just that field's. Editor actions
     * call this with a null view.
     */
    public void sendButtonPressed(View v) {
        String user = userTextField.getText().toString();
        String password = passwordTextField.getText().toString();
        String mobile = mobileTextField.getText().toString();
        String tan = tanTextField.getText().toString();
        
        markAllTextFields(false);
        resignFocusOfAllTextFields();
        
        if (setupState == 0) {
            //first screen
            if((user.length() != 0) && (password.length() != 0)) {
                // The reply decides the next step: an "error" naming mobile goes to step 1, and an
                // id reply goes straight to step 2.
                doRequestCheckMobile(user, password);
            }
            else {
                markAllTextFields(true);
            }
        }
        else if (setupState == 1) {
            //telephone number
            if(mobile.length() != 0) {
                // The mobile number is sent together with the same credentials, so the server can
                // check them again.
                doRequestSetMobile(user, password, mobile);
            }
            else {
                markAllTextFields(true);
            }
        }
        else if (setupState == 2) {
            //tan field
            if(tan.length() != 0) {
                // The TAN request also carries the credentials; a success reply moves to step 3.
                doRequestGetSecret(user, password, tan);
            }
            else {
                markAllTextFields(true);
            }
        }
    }
    
    //
    //network functions
    //
    
    Handler doRequestCheckMobileResultHandler = new Handler() {
        // Created with the no-argument Handler constructor while the activity is built, so
        // messages run on the main thread and may touch views. The order of checks matters:
        // "error" is tested before "id", so a text like "error: invalid user" (which contains
        // "id") goes to the error branch.
        public void handleMessage(Message msg) {
            // Null when the worker's get() threw, because the worker then sends a null result.
            String result = msg.getData().getString("result");
            
            // An empty or one-character reply is treated like no reply.
            if (result == null || result.length() <= 1) {
                //connection error
                showError(getString(R.string.errorConnectionTitle), getString(R.string.errorConnectionMessage));
            }
            else if (result.contains("error")) {
                // User and password are tested before mobile, so an error naming both user and
                // mobile counts as a login failure.
                if (result.contains("user") || result.contains("password")) {
                    //login fail
                    showError(getString(R.string.errorLoginTitle), getString(R.string.errorLoginMessage));
                }
                else if (result.contains("mobile")) {
                    //no mobile number yet
                    switchSetupState(1);
                }
                else {
                    //other unknown error
                    showError("Unknown Error", result);
                }
            }
            else if (result.contains("id") && result.length() >= 10) {
                //show intro text with id
                TextView introTextView = findViewById(R.id.descriptionTanTextView);
                String introText = introTextView.getText().toString();
                // Takes exactly the three characters at index 7 to 9, so a shorter response is
                // left to the case below. Once replaced, "_id_" is gone, so a later response
                // cannot change this text.
                introText = introText.replaceAll("_id_", result.substring(7, 10));
                introTextView.setText(introText);
                
                switchSetupState(2);
            }
            
            // Runs after every branch. A response with neither "error" nor an id only hides the
            // indicator and stays on the current step.
            findViewById(R.id.activityIndicator).setVisibility(View.GONE);
        }
    };
    
    /**
     * Posts only the credentials. The request runs on a plain Thread because AsyncTask.get()
     * blocks until the task finishes, and that wait must stay off the main thread. The spinner
     * shown here is hidden by the result handler in every case.
     */
    public void doRequestCheckMobile(String user, String password) {
        //show activity indicator
        findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);
        
        //request url and post data
        final Object [] params = {baseUrl, "name=" + urlEncode(user) + "&passwd=" + urlEncode(password)};
        
        Runnable httpRequestRunnable = new Runnable() {
            @Override
            public void run() {
                // params is passed unchanged: index 0 is the URL and index 1 the form body.
                AsyncTask requestTask = new RequestHandler().execute(params);
                
                String result = null;
                try {
                    // On InterruptedException or ExecutionException, result stays null, which the
                    // handler reports as a connection error.
                    result = requestTask.get().toString();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                
                // The reply travels in a Bundle under "result", the key the handler reads.
                Message msg = doRequestCheckMobileResultHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                msg.setData(bundle);
                doRequestCheckMobileResultHandler.sendMessage(msg);
            }
        };
        new Thread(httpRequestRunnable).start();
    }
    
    
    
    /**
     * Same checks as the check-mobile handler, except that an "error" naming mobile here means the
     * number was rejected, so the user stays on step 1.
     */
    Handler doRequestSetMobileResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            
            if (result == null || result.length() <= 1) {
                //connection error
                showError(getString(R.string.errorConnectionTitle), getString(R.string.errorConnectionMessage));
            }
            else if (result.contains("error")) {
                // As in the other handlers, credential errors win over a mobile error in the same
                // reply.
                if (result.contains("user") || result.contains("password")) {
                    //login fail
                    showError(getString(R.string.errorLoginTitle), getString(R.string.errorLoginMessage));
                }
                else if (result.contains("mobile")) {
                    //invalid mobile
                    showError(getString(R.string.errorInvalidMobileTitle), getString(R.string.errorInvalidMobileMessage));
                }
                else {
                    //other unknown error
                    showError("Unknown Error", result);
                }
            }
            else if (result.contains("id") && result.length() >= 10) {
                //show intro text with id
                TextView introTextView = findViewById(R.id.descriptionTanTextView);
                String introText = introTextView.getText().toString();
                // Same three characters at index 7 to 9 as in the check-mobile handler. A shorter
                // response only hides the indicator.
                introText = introText.replaceAll("_id_", result.substring(7, 10));
                introTextView.setText(introText);
                
                // After a number is accepted the reply carries the id, so the TAN screen is
                // reached from step 1 and the mobile views slide left.
                switchSetupState(2);
            }
            
            findViewById(R.id.activityIndicator).setVisibility(View.GONE);
        }
    };
    
    /**
     * Same background pattern as doRequestCheckMobile, with the mobile number added to the form
     * body.
     */
    public void doRequestSetMobile(String user, String password, String mobile) {
        //show activity indicator
        findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);
        
        //request url and post data
        final Object [] params = {baseUrl, "name=" + urlEncode(user) + "&passwd="+ urlEncode(password) +"&UObjmobile="+ urlEncode(mobile)};
        
        Runnable httpRequestRunnable = new Runnable() {
            @Override
            public void run() {
                AsyncTask requestTask = new RequestHandler().execute(params);
                
                String result = null;
                try {
                    result = requestTask.get().toString();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                
                Message msg = doRequestSetMobileResultHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                msg.setData(bundle);
                doRequestSetMobileResultHandler.sendMessage(msg);
            }
        };
        new Thread(httpRequestRunnable).start();
    }
    
    
    
    /**
     * The error checks mirror the other handlers, with "tan" marking a wrong code. Success is
     * judged only by length, because no keyword is tested.
     */
    Handler doRequestGetSecretResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            
            if (result == null || result.length() <= 1) {
                //connection error
                showError(getString(R.string.errorConnectionTitle), getString(R.string.errorConnectionMessage));
            }
            else if (result.contains("error")) {
                if (result.contains("user") || result.contains("password")) {
                    //login fail
                    showError(getString(R.string.errorLoginTitle), getString(R.string.errorLoginMessage));
                }
                else if (result.contains("tan")) {
                    //invalid tan
                    showError(getString(R.string.errorSecurityCodeTitle), getString(R.string.errorSecurityCodeMessage));
                }
                else {
                    //other unknown error
                    showError("Unknown Error", result);
                }
            }
            else if (result.length() >= 29) {
                //success, store secret and show next view
                String secretString = result.substring(13, 29);
                // The secret is the 16 characters at index 13 to 28. Any response of 29 or more
                // characters without "error" counts as success; a shorter one only hides the
                // indicator.
                setNewSecret(secretString);
                
                // The secret is committed before navigation, so it is already stored when
                // MainActivity starts.
                switchSetupState(3);
            }
            
            findViewById(R.id.activityIndicator).setVisibility(View.GONE);
        }
    };
    
    /**
     * Same background pattern, with the TAN added to the form body.
     */
    public void doRequestGetSecret(String user, String password, String tan) {
        //show activity indicator
        findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);
        
        //request url and post data
        final Object [] params = {baseUrl, "name=" + urlEncode(user) + "&passwd=" + urlEncode(password) +"&smsTan="+ urlEncode(tan)};
        
        Runnable httpRequestRunnable = new Runnable() {
            @Override
            public void run() {
                AsyncTask requestTask = new RequestHandler().execute(params);
                
                String result = null;
                try {
                    result = requestTask.get().toString();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                
                Message msg = doRequestGetSecretResultHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                msg.setData(bundle);
                doRequestGetSecretResultHandler.sendMessage(msg);
            }
        };
        new Thread(httpRequestRunnable).start();
    }
    
    //
    //misc functions
    //
    
    private String urlEncode(String rawUrl) {
        // Form-encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c". If encoding throws, the raw
        // string is returned.
        String encodedUrl = rawUrl;
        try {
            encodedUrl = URLEncoder.encode(rawUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedUrl;
    }

    /**
     * Wires the keyboard and focus behaviour for all four fields.
     */
    public void setupTextViewActionHandler() {
        EditText textFields[] = {userTextField, passwordTextField, mobileTextField, tanTextField};
        for (final EditText editText : textFields) {
            // The user field gets no editor listener, so its next action keeps the default
            // handling. The other three fields submit the current step on next or done.
            if (editText != userTextField) {
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                            sendButtonPressed(null);
                            return true;
                        }
                        return false;
                    }
                });
            }
            // Focusing any field resets only that field's hint color, leaving the others red.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        markTextFieldRed(editText, false);
                    }
                }
            });
        }
    }
    
    /**
     * Changes only the hint color, so the red marking shows only while the field is empty.
     */
    public void markTextFieldRed(TextView tv, boolean errorMode) {
        if (errorMode) {
            tv.setHintTextColor(getResources().getColor(R.color.textFieldRed));
        }
        else {
            tv.setHintTextColor(defaultHintColor);
        }
    }
    
    /**
     * Looks the views up by id; these are the same views held in the fields set in onCreate.
     */
    public void markAllTextFields(boolean errorMode) {
        markTextFieldRed(findViewById(R.id.userTextField), errorMode);
        markTextFieldRed(findViewById(R.id.passwordTextField), errorMode);
        markTextFieldRed(findViewById(R.id.mobileTextField), errorMode);
        markTextFieldRed(findViewById(R.id.tanTextField), errorMode);
    }
    
    /**
     * Focusing requests focus and shows the keyboard with SHOW_IMPLICIT. Unfocusing hides the
     * keyboard through the field's window token.
     */
    public void focusTextField(EditText textField, boolean doFocus) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(doFocus) {
            textField.requestFocus();
            inputMethodManager.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            textField.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
        }
    }
    
    /**
     * Runs before every step change and navigation, so no field keeps focus or the keyboard.
     */
    public void resignFocusOfAllTextFields() {
        focusTextField(findViewById(R.id.userTextField), false);
        focusTextField(findViewById(R.id.passwordTextField), false);
        focusTextField(findViewById(R.id.mobileTextField), false);
        focusTextField(findViewById(R.id.tanTextField), false);
    }
}
