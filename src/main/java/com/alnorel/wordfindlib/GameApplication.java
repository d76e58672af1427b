/*
 * Application singleton for the game. It exposes itself statically, installs the default font at
 * construction, sets up crash reporting in attachBaseContext and leak detection in onCreate.
 * Settings live in SharedPreferences in two places: the bare file holds the language, server URL
 * and base URL, and a file named by the language code plus the same base name holds the account
 * and the video-ad flag. loadLocale resolves that language and refreshes locale as a side effect,
 * so each per-language read or write also updates the locale. getSession and getNetworkState
 * return null until initServices runs.
 */
package com.alnorel.wordfindlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.squareup.leakcanary.LeakCanary;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GameApplication extends Application {
    /**
     * Base default language. getDefaultLang returns it unless a subclass overrides that method.
     */
    public static String defaultLang = "tr";
    public Locale locale;
    PlayerProfile user = new PlayerProfile();
    NetworkStateChanged networkState;
    /**
     * Set in the constructor, so getInstance returns it before onCreate runs. It is typed as
     * Context, so callers cast.
     */
    private static GameApplication instance;
    private Typeface semiBoldTypeface;
    private Typeface regularTypeface;
    GameController session;

    /**
     * Base file name. Used alone for language and URL settings, and after the language code for
     * per-language account data.
     */
    String prefsName = "KelimeAviGiris";
    String emailKey = "email";
    String userIdKey = "user_id";
    String uniqueIdKey = "unique_id";
    String nickKey = "nick";
    String langKey = "lang";
    String urlKey = "url";
    String baseUrlKey = "baseUrl";
    String ctrKey = "ctr";
    String showVideoAdsKey = "show_video_ads";
    String googleTokenKey = "googleToken";
    String googleUserIdKey = "googleUserId";
    String loggedInKey = "logged_in";

    public GameApplication() {
        instance = this;

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/ErcuRegularR.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    public Locale getLocale() {
        return locale;
    }

    public NetworkStateChanged getNetworkState() {
        return networkState;
    }


    public GameController getSession() {
        return session;
    }

    public PlayerProfile getPlayerProfile() {
        return user;
    }

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In the leak analyzer's own process, setup ends here.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);
    }

    public void initServices() {
        // Replaces any earlier session and network state with new instances.
        session = new GameController(user,this);
        networkState = new NetworkStateChanged();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (session != null) {
            // Releases the session if initServices created one.
            session.release();
        }
        networkState = null;
    }

    public void setShowVideoAds(boolean value) {
        // Calling loadLocale also refreshes locale before the file is chosen.
        SharedPreferences prefs = getSharedPreferences(loadLocale() + prefsName,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(showVideoAdsKey, value);
        // commit writes synchronously, and its success result is not checked.
        editor.commit();
    }

    public boolean getShowVideoAds() {
        SharedPreferences prefs = getSharedPreferences(loadLocale() + prefsName,
                MODE_PRIVATE);
        return prefs.getBoolean(showVideoAdsKey, false);
    }


    public void saveUser(PlayerProfile user) {
        SharedPreferences prefs = getSharedPreferences(loadLocale() + prefsName,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(emailKey, user.getEmail());
        editor.putString(nickKey, user.getNick());
        editor.putString(userIdKey, user.getUserId());
        editor.putString(uniqueIdKey, user.getUniqueId());
        editor.putBoolean(loggedInKey, user.isLoggedIn());
        // The profile's name is stored under the token key. restoreUser reads it back with
        // setName, so the two must change together.
        editor.putString(googleTokenKey, user.getName());
        editor.putString(googleUserIdKey, user.getGoogleUserId());
        editor.commit();
        // From here on, getPlayerProfile returns the given object.
        this.user = user;
    }

    public void clearUser() {
        SharedPreferences prefs = getSharedPreferences(loadLocale() + prefsName,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(emailKey);
        editor.remove(nickKey);
        editor.remove(userIdKey);
        editor.remove(uniqueIdKey);
        editor.remove(loggedInKey);
        editor.remove(googleTokenKey);
        editor.remove(googleUserIdKey);
        editor.commit();
        // Leaves an empty profile in place of the removed one.
        this.user = new PlayerProfile();
    }

    public void setLanguage(String language, String country,
                            String derivedlanguage) {

        // Stored in the bare file. The language chosen here decides which per-language file all
        // later account reads and writes use.
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langKey, language);
        editor.putString(ctrKey, country);
        editor.putString("encoding", derivedlanguage);
        editor.commit();
        // The locale follows the derived language, not the language code.
        locale = new Locale(derivedlanguage);
    }

    /**
     * Returns the stored language code, while the locale prefers the derived value when one is
     * stored. Example: lang "en" with no derived value gives locale "en" and returns "en". With
     * nothing stored it returns "", so account data goes to the bare file.
     */
    private String loadLocale() {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);

        String language = prefs.getString(langKey, "");
        String derivedLang = prefs.getString("encoding", "");
        if (derivedLang.length() == 0) {
            locale = new Locale(language);
        } else {
            locale = new Locale(derivedLang);
        }

        return language;
    }

    public String getUrl() {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        return prefs.getString(urlKey, "");
    }

    public void setUrl(String url) {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(urlKey, url);
        editor.commit();
    }

    public void restoreUser() {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        // A login found in the bare file is moved into the default language's file. The Google
        // keys are not moved.
        if (prefs.getBoolean(loggedInKey, false)) {
            if (isServerEnabled()) {
                String email = prefs.getString(emailKey, "");
                String nick = prefs.getString(nickKey, "");
                String user_id = prefs.getString(userIdKey, "");
                String unique_id = prefs.getString(uniqueIdKey, "");


                SharedPreferences.Editor ed = prefs.edit();
                ed.remove(emailKey);
                ed.remove(nickKey);
                ed.remove(userIdKey);
                ed.remove(uniqueIdKey);
                ed.remove(loggedInKey);
                ed.commit();

                // The target file is the default language followed by the base name, for example
                // "tr" plus the base name in this class.
                prefs = getSharedPreferences(getDefaultLang() + prefsName,
                        MODE_PRIVATE);
                ed = prefs.edit();
                ed.putString(emailKey, email);
                ed.putString(nickKey, nick);
                ed.putString(userIdKey, user_id);
                ed.putString(uniqueIdKey, unique_id);
                ed.putBoolean(loggedInKey, true);
                ed.commit();
            }
        }

        // Loads the profile from the current language's file. Missing keys become "" or false.
        SharedPreferences prefsLocal = getSharedPreferences(loadLocale() + prefsName,   MODE_PRIVATE);
        String email = prefsLocal.getString(emailKey, "");
        String nick = prefsLocal.getString(nickKey, "");
        String user_id = prefsLocal.getString(userIdKey, "");
        String unique_id = prefsLocal.getString(uniqueIdKey, "");
        String googleUserId = prefsLocal.getString(googleUserIdKey, "");
        String googleToken = prefsLocal.getString(googleTokenKey, "");

        final boolean logged_in = prefsLocal.getBoolean(loggedInKey, false);
        user.setLoggedIn(logged_in);
        user.setEmail(email);
        user.setNick(nick);
        user.setUniqueId(unique_id);
        user.setUserId(user_id);
        user.setName(googleToken);
        user.setGoogleUserId(googleUserId);
        ACRA.getErrorReporter().putCustomData(nickKey,
                nick);
        ACRA.getErrorReporter().putCustomData(emailKey,
                email);
        // The user-id key is reported with the unique id as its value.
        ACRA.getErrorReporter().putCustomData(userIdKey,
                unique_id);
    }


    public Typeface getSemiBoldTypeface() {
        // Loaded from assets on first use and cached after that.
        if (semiBoldTypeface == null) {
            semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/ErcuSemiBold.ttf");
        }
        return semiBoldTypeface;
    }

    public Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/ErcuRegularR.ttf");
        }
        return regularTypeface;
    }

    public String getServerUrl() {
        // In this class the check is always true, so the stored URL is used. getDefaultUrl applies
        // only when a subclass returns false.
        if (isServerEnabled()) {
            return getUrl();
        } else {
            return getDefaultUrl();
        }

    }

    public String getLanguage() {
       // Also refreshes locale.
       return loadLocale();
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so crash reporting is ready before any later startup code.
        // Reports are JSON and are not passed on to the platform's own crash handling.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.setBuildConfigClass(Constants.class)
                .setReportFormat(StringFormat.JSON)
                .setAlsoReportToAndroidFramework(false);

        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri("https://collector.tracepot.com/YOUR_TRACEPOT_ID").setHttpMethod(HttpSender.Method.POST).setEnabled(true);
        // The limiter plugin caps repeated reports.
        builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class).setEnabled(true);

        ACRA.init(this, builder);
    }

    /**
     * Empty defaults for subclasses to override, as the English build does.
     */
    public String getDefaultUrl() {
        return "";
    }

    public String translate(String text) {
        return "";
    }

    public String getWebClientId() {
        return "";
    }

    /**
     * The language list's server: the baseUrl setting of the unprefixed preferences file, which
     * tests and local runs point at the stand-in server.
     */
    public String getBaseUrl()  {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        return prefs.getString(baseUrlKey, "https://puzzle-app.example");
    }

    public boolean isServerEnabled() {
        // Constant in this class. It makes restoreUser migrate logins and makes getServerUrl use
        // the stored URL.
        return true;
    }
}
