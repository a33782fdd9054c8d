package com.selvoza.netfilesotp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shows the one-time code of the stored secret inside a TimeCircle that sweeps through the 30 s
 * window of the code. Without a stored secret it opens SetupActivity.
 */
public class MainActivity extends Activity {
    
    public static final int TIME_STEP = 30;
    
    public SharedPreferences preferences;
    public TimeCircle timeCircle;
    public TextView codeTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        Context c = getApplicationContext();
        preferences = c.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        
        timeCircle = findViewById(R.id.timeCircle);
        codeTextView = findViewById(R.id.codeTextView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if ("".equals(preferences.getString("secret", ""))) {
            Intent setupActivity = new Intent(this, SetupActivity.class);
            startActivity(setupActivity);
        }
        else {
            showCode();
        }
    }
    
    /**
     * Shows the code for now, sets the ring to the part of the window already gone and sweeps it
     * to 360 over the rest; at the end of the window this runs again for the next code.
     */
    public void showCode() {
        long now = System.currentTimeMillis();
        long windowMillis = TIME_STEP * 1000;
        long gone = now % windowMillis;
        
        codeTextView.setText(generateCode(preferences.getString("secret", ""), now / 1000));
        
        timeCircle.setAngle(360f * gone / windowMillis);
        TimeCircleAnimation animation = new TimeCircleAnimation(timeCircle, 360);
        animation.setDuration(windowMillis - gone);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
                // Posted, so the ended animation is finished before the next one starts.
                timeCircle.post(new Runnable() {
                    @Override
                    public void run() {
                        showCode();
                    }
                });
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
        });
        timeCircle.startAnimation(animation);
    }
    
    /**
     * RFC 6238 TOTP: the Base32 secret as HMAC-SHA1 key over the number of 30 s steps since the
     * epoch, truncated dynamically to 6 digits.
     */
    public static String generateCode(String secret, long seconds) {
        byte[] key = new Base32().decode(secret);
        byte[] counter = ByteBuffer.allocate(8).putLong(seconds / TIME_STEP).array();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(counter);
            
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public void setupButtonPressed(View v) {
        Intent setupActivity = new Intent(this, SetupActivity.class);
        startActivity(setupActivity);
    }
}
