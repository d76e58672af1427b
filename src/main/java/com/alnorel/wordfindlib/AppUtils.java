/*
 * Static helpers shared by the screens and the controller: a cipher pair where decrypt undoes
 * encrypt for the same key text, device and locale lookups, action bar and toast shortcuts, a
 * Google Play services check, banner placement, and a reset that records a timestamp and cancels a
 * notification. The banner helper relies on the controller to hold the single AdView between
 * calls, so one loaded banner can move from one activity's container to another. None of the
 * helpers keep state of their own.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    /**
     * AES with a key made from the SHA-256 of the given key text; the result is Base64 text.
     * The game server uses the same cipher for the word list, the dictionary and the crc.
     */
    public static String encrypt(String key, String text) throws Exception {
        // The key is derived again on every call; decrypt only reverses encrypt when both use the
        // same transformation string and the same key text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 output on one line with no newline characters, matching the
        // NO_WRAP decode in decrypt.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        // Text that is not valid Base64, or does not decode to whole cipher blocks, makes this
        // throw, and the exception goes straight to the caller.
        byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, so the cipher runs as AES-128
        // and key text of any length gives a key of valid size.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    public static String getDeviceId(Context context) {
        // Read from the secure settings on every call; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemLanguage() {
        // Only the language part of the default locale, such as "en" for English, with no country.
        return Locale.getDefault().getLanguage();
    }

    public static void hideActionBar(AppCompatActivity activity) {
        // getSupportActionBar returns null when the activity's theme has no action bar, and the
        // check turns that case into a no-op.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, such as an update being required or the service being
        // disabled, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Puts the controller's banner into the container, making a new one when there is none or
     * fresh is set. The banner is built on the application context because the controller keeps
     * it after the activity is gone.
     */
    public static void showBanner(final GameController controller, Activity activity, int containerId, boolean fresh) {
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        // A layout without this container id makes the call do nothing, and the controller's
        // banner stays as it was.
        if (container == null) {
            return;
        }
        AdView banner = controller.getBanner();
        // With fresh set, the old banner is destroyed before it is replaced, so the controller
        // only ever refers to one AdView.
        if (fresh || banner == null) {
            if (banner != null) {
                banner.destroy();
            }
            banner = new AdView(activity.getApplicationContext());
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Runs on each successful load of this banner, including later refreshes.
                    controller.onBannerLoaded();
                }
            });
            banner.loadAd(new AdRequest.Builder().build());
            // Stored before it is attached, so the next call from any activity reuses this view.
            controller.setBanner(banner);
        }
        // A view can have only one parent, and addView throws IllegalStateException for a banner
        // still inside the previous activity's container.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        // Whatever the container showed before is cleared, leaving only the banner.
        container.removeAllViews();
        container.addView(banner);
    }

    /** Marks the app as run now for CheckRecentRun and takes down a reminder it shows. */
    public static void clearActivity(Context context) {
        // commit writes synchronously, so the timestamp is on disk before the method returns; mode
        // 0 is MODE_PRIVATE.
        SharedPreferences.Editor editor = context.getSharedPreferences("PrefsTimer", 0).edit();
        editor.putLong("lastRun", System.currentTimeMillis());
        editor.commit();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under this id; nothing happens when none is showing.
        notificationManager.cancel(19857486);
    }
}
