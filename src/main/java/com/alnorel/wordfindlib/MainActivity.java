/*
 * Main menu screen that connects the app's shared game session and shows a connecting view until
 * the server reports a player count, then reveals the menu. On that count it also shows the
 * profile and logout buttons for a logged-in account and asks for a profile, whose answer fills
 * the clock slider. The ad banner or pay button goes in the same slot. gameListener receives
 * session events on a non-UI thread and re-posts them with runOnUiThread; each handler that
 * changes the UI first returns early when the activity is finishing or the paused flag is set.
 * onResume starts reconnect, which arms a 20 second timeout on a HandlerThread; if no player count
 * arrives first, the timeout shows a retry-or-exit dialog. onStop, onDestroy and Back call
 * disconnect, which detaches the callback and destroys the banner; onStop skips it while a child
 * screen launched from here is open.
 */
package com.alnorel.wordfindlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Static, so every instance shares the semibold face that onCreate reads from the application;
	 * some uses check it for null first.
	 */
	static Typeface typeface;
	static int signInRequestCode = 912;
    PlayerProfile account;
	ProgressDialog progressDialog;

    private IntentFilter connectivityFilter;

	private ClockSlider clockSlider;

	private Button muteButton;
	/**
	 * Mirrors the isMuted preference; the mute click handler writes the flipped value, then flips
	 * this field, so the two stay equal.
	 */
	boolean muted;
	SharedPreferences preferences;

	GameApplication app;
	TextView languageText;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Shared session from app.getSession; this screen installs gameListener on it, and disconnect
	 * removes the callback only while it is still this one.
	 */
	GameController gameManager;
	GameClient gameClient;

	/**
	 * These two are shown in turn: showConnectingView shows the first and hides the second, and
	 * onPlayerCount does the reverse.
	 */
	RelativeLayout connectingLayout, mainButtonsLayout;
	private boolean paused = false;
	/**
	 * True after onCreate and false after the first onActivityResult; it is handed to
	 * AppUtils.showBanner.
	 */
	private boolean freshStart = true;
	/**
	 * Set before play, stats, help and news launch a child screen, so onStop keeps the session
	 * connected while that screen covers this one; onActivityResult clears it again.
	 */
	private boolean startingActivity = false;
	private Button logoutButton;
	TextView onlinePlayerText;
	/**
	 * Session events arrive here from the GameController. Only onPlayerCount, onLoginResult,
	 * onProfileLoaded, onConnectionError and onNewVersion act; the rest are empty.
	 */
	GameController.GameCallback gameListener = new GameController.GameCallback() {
		// The first player count after reconnect proves the connection. connected is set at once,
		// before posting, so showConnectionError stays silent even when the UI update below is
		// skipped because the screen is paused.
		@Override public void onPlayerCount(final int count) {

			connected = true;
			runOnUiThread(new Runnable() {
				@Override public void run() {

					if(isFinishing()) return;
					if(paused) return;

					connectingLayout.setVisibility(View.INVISIBLE);
					mainButtonsLayout.setVisibility(View.VISIBLE);

					// The count is prefixed to the localized label, e.g. 37 gives "37 " followed
					// by the peoplePlaying string.
					onlinePlayerText.setText(count + " " + getString(R.string.peoplePlaying));

					// For a logged-in account, loadProfile requests data whose answer comes back
					// through onProfileLoaded, which then shows the clock slider.
					if(account.isLoggedIn()) {
						gameManager.loadProfile();
						Button profileButton = (Button) findViewById(R.id.button3);
						profileButton.setVisibility(View.VISIBLE);
						if(typeface != null)
							profileButton.setTypeface(typeface);

						profileButton.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								Intent intent = new Intent(getApplicationContext(), Profile.class);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						});
						// The ad banner and pay button occupy one place, and each branch below
						// shows one and hides the other.
						LinearLayout adBanner = (LinearLayout) findViewById(R.id.gameAdM);
						Button payButton = (Button) findViewById(R.id.payButton);

						logoutButton.setVisibility(View.VISIBLE);
								// A pending new version for a non-active account shows the pay
								// button, and that button only asks for an update. Otherwise ads
								// replace it when isAdsEnabled allows them.
								if(gameManager.newVersionAvailable && !account.isActive()){
									payButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Toast.makeText(MainActivity.this, getString(R.string.pleaseUpdateGameForPRO), Toast.LENGTH_LONG).show();
										}
									});
									payButton.setVisibility(View.VISIBLE);
									adBanner.setVisibility(View.GONE);
								} else if(gameManager.isAdsEnabled() && gameManager.isAdsEnabled()){
									// Reached with no pending update or with an active account;
									// when ads are disabled neither branch runs and both views
									// keep their earlier visibility.
									AppUtils.showBanner(gameManager, MainActivity.this, R.id.gameAdM, freshStart);
									adBanner.setVisibility(View.VISIBLE);
									payButton.setVisibility(View.GONE);
								}

					} else {
						// A logged-out account gets neither profile nor logout button.
						Button profileButton = (Button) findViewById(R.id.button3);
						profileButton.setVisibility(View.GONE);
						logoutButton.setVisibility(View.GONE);
					}
					connectingLayout.setVisibility(View.INVISIBLE);
					mainButtonsLayout.setVisibility(View.VISIBLE);
					onlinePlayerText.setVisibility(View.VISIBLE);
				}

			});

		}

		// On success the account is saved and the game screen opens with request code 444. The
		// server message is shown as a snackbar either way, after any progress dialog is closed.
		@Override public void onLoginResult(final boolean success, final String resultMsg) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					dismissProgress();
					if(success) {
						app.saveUser(account);
						Intent intent = new Intent(getApplicationContext(), WordGameMultiplayerActivity.class);
						startActivityForResult(intent, 444);
					}
					Snackbar.make(mainButtonsLayout, resultMsg, Snackbar.LENGTH_LONG)
						.show();
				}
			});
		}

		@Override public void showDialogLayout(int seconds) {

		}

		@Override public void showWordList(ArrayList<WordCount> counts) {

		}

		@Override public void onNickChanged(boolean success, String message, String nick) {

		}

		// levelNo and timeBonus come from the profile request made in onPlayerCount; the two lists
		// are not used here.
		@Override public void onProfileLoaded(ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats, final int levelNo, final int timeBonus) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					if (paused) return;

					clockSlider.setVisibility(View.VISIBLE);
					clockSlider.setLevelNo(levelNo);

					// timeBonus is taken as a percentage of 12 hours in integer math: 50 gives
					// 50*12*60/100 = 360 minutes, and 1 gives 720/100 = 7.
					int minutes = (timeBonus * 12 * 60) / 100;
					clockSlider.setMinutes(minutes);
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
			});
		}

		@Override public void onStatsReceived(ArrayList<ProfileEntry> stats) {

		}

		@Override public void onEmailApprovalResult(boolean success, String message) {

		}

		// showConnectionError posts to the UI thread itself, so this may be called from any
		// thread.
		@Override public void onConnectionError(String message) {
			showConnectionError(message);
		}

		@Override public void onStatDetailsReceived(ArrayList<StatsDetail> details) {

		}

		@Override public void showResults(int totalUsers) {

		}

		@Override public void onTimeLeft(int seconds) {

		}

		@Override public void updatePoints(int points, int added) {

		}

		@Override public void clearWords() {

		}

		@Override public void openMyResults() {

		}

		@Override public void showToast(String text) {

		}

		@Override public void onGameStarted() {

		}

		// Shows an update prompt whose button opens the store page for packageName. Releasing Back
		// (not a canceled press) closes the prompt and finishes this screen.
		@Override
		public void onNewVersion(final String message, final String packageName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					if (paused) return;

					new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.newVersion))
							.setMessage(message).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
								arg0.cancel();
								finish();
								return true;
							}
							return false;
						}
					})
							.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {

										if (RateDialog.market == RateDialog.GOOGLE_PLAY) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=" + packageName));
											startActivity(intent);
											finish();
										}
										// This store is used only when its manager app is
										// installed; otherwise nothing is launched and the screen
										// stays open.
										if (RateDialog.market == RateDialog.SLIDEME && isPackageInstalled("com.slideme.sam.manager")) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("sam://details?id=" + packageName));
											startActivity(intent);
											finish();
										}
										if (RateDialog.market == RateDialog.AMAZON) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));

											startActivity(intent);
											finish();
										}
										if (RateDialog.market == RateDialog.SAMSUNG) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));

											startActivity(intent);
											finish();
										}
									} catch (Exception e) {
										Toast.makeText(MainActivity.this, getString(R.string.couldntFindMarket), Toast.LENGTH_LONG).show();
									}

								}
							}).setCancelable(true).show();

				}
			});
		}

	};

	/**
	 * True while a connection error dialog is up; each of its three exits (retry, exit, cancel)
	 * clears it.
	 */
	boolean errorShowing = false;
	float progress = 0.0F;
	/**
	 * Name of the private preferences file holding the isMuted flag.
	 */
	String preferencesName = "KelimeAviGiris";
	private ServerTimeoutTask serverTimeoutTask = null;
	private ConnectionErrorTask connectionErrorTask = null;

	/**
	 * Starts bound to the main looper, since field initializers run on the UI thread.
	 * scheduleTimeout rebinds it to a new HandlerThread, and onStop sets it to null.
	 */
	Handler handler = new Handler();

	private HandlerThread handlerThread = null;

    /**
     * False from the start of each reconnect until the next onPlayerCount.
     */
    public boolean connected = false;
	private ConnectionErrorRunnable timeoutRunnable;

	View.OnClickListener logoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			confirmLogout();
		}
	};

	private GoogleApiClient googleApiClient;

	/**
	 * Order matters here: the layout is set before any findViewById, and restoreUser runs before
	 * account is read from the application. gameListener is installed before gameManager.init, and
	 * the Google client is built last, only when Play services are present.
	 */
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AppUtils.hideActionBar(this);
		setContentView(R.layout.maingame);

		app = (GameApplication) getApplicationContext();

		typeface = app.getSemiBoldTypeface();

		connectingLayout = (RelativeLayout) findViewById(R.id.connectingServer);
		mainButtonsLayout = (RelativeLayout) findViewById(R.id.mainButtons);
		onlinePlayerText = (TextView) findViewById(R.id.onlinePlayerText);

		languageText = (TextView) findViewById(R.id.langText);
		// The language label is shown only when the server is enabled, but its text is set in both
		// cases.
		if(app.isServerEnabled()) {
			languageText.setVisibility(View.VISIBLE);
			if(typeface != null)
				languageText.setTypeface(typeface);
		} else {
			languageText.setVisibility(View.GONE);
		}
		languageText.setText(app.getLanguage().toUpperCase());

		app.initServices();
		languageText.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				showLanguageDialog(false);
			}
		});

		// Loads the saved user so the getPlayerProfile call below returns it.
		app = (GameApplication) getApplicationContext();
		app.restoreUser();
		preferences = app.getSharedPreferences(preferencesName, MODE_PRIVATE);
		muted = preferences.getBoolean("isMuted", false);
		muteButton = (Button) findViewById(R.id.muteButton);
		// Icon font used by the mute and news buttons, whose labels are glyph codes in this font.
		Typeface iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
		muteButton.setTypeface(iconTypeface);

		// The preference is written with commit, which is synchronous, before the field flips, so
		// a restart restores the state last shown.
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isMuted", !muted);
				editor.commit();
				muted = !muted;
				if(muted)
					muteButton.setText("\uf026");
				else
					muteButton.setText("\uf028");
			}
		});

		// Sets the starting label from the stored state.
		if(muted)
			muteButton.setText("\uf026");
		else
			muteButton.setText("\uf028");

		gameManager = app.getSession();
		gameClient = gameManager.getClient();

		account = app.getPlayerProfile();

		gameManager.setCallback(gameListener);
        gameManager.mainMenuOpened = true;

		Button playButton = (Button) findViewById(R.id.button1);
		playButton.setTypeface(typeface);
		// A logged-in player goes to the game with request code 444. Otherwise Login opens with
		// code 111, and a result of 222 there goes on to the game from onActivityResult.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				if(account.isLoggedIn()) {
					Intent intent = new Intent(getApplicationContext(), WordGameMultiplayerActivity.class);
					startingActivity = true;
					startActivityForResult(intent, 444);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					startActivityForResult(intent, 111);
				}
			}
		});

        Button stats = (Button) findViewById(R.id.button4);
		stats.setTypeface(typeface);
        stats.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {

                Intent intent = new Intent(getApplicationContext(), StatsActivity.class);

                startingActivity = true;
                startActivityForResult(intent, 112);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

		Button help = (Button) findViewById(R.id.button2);
		help.setTypeface(typeface);
		help.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {

                Intent intent = new Intent(getApplicationContext(), Help.class);
                intent.putExtra("title", getString(R.string.help));
                intent.putExtra("url", "help");
                startingActivity = true;
                startActivityForResult(intent, 113);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		logoutButton = (Button) findViewById(R.id.buttonLogout);
		logoutButton.setTypeface(typeface);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				confirmLogout();
			}
		});
		clockSlider = (ClockSlider) findViewById(R.id.clockSlider);

		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Receiver from the application, registered in onResume and unregistered in onPause.
		connectivityReceiver = app.getNetworkState();

		Button facebook = (Button) findViewById(R.id.facebookLike);
		facebook.setTypeface(iconTypeface);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Indeterminate progress with no timeout. onPause closes it once the news screen
				// covers this one.
				showProgress(getString(R.string.facebookPageIsLoading), false);
				Intent intent = new Intent(getApplicationContext(), Help.class);
				intent.putExtra("title", getString(R.string.news));
				intent.putExtra("url", "news");
				startingActivity = true;
				startActivityForResult(intent, 113);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// Runs after setCallback, so events raised during init reach gameListener.
		gameManager.init(getApplicationContext());
		AppUtils.clearActivity(this);
		freshStart = true;
		// Starts the CheckRecentRun service with firstRun set to true.
		Intent intent = new Intent(this, CheckRecentRun.class);
		intent.putExtra("firstRun", true);
		startService(intent);
		// googleApiClient stays null without Play services. enableAutoManage ties its connection
		// to this activity's start and stop.
		if(AppUtils.isPlayServicesAvailable(this)) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken(app.getWebClientId())
					.build();
			// Build a GoogleApiClient with access to the Google Sign-In API and the
			// options specified by gso.
			googleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
		}
	}

	/**
	 * Replaces any progress dialog already showing with a non-cancelable, indeterminate one.
	 * withTimeout also arms the 20 second connection error. Nothing happens while paused.
	 */
	public void showProgress(String message, boolean withTimeout){
		if(paused) return;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("");
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			if(withTimeout)
				scheduleTimeout();
	}

	/**
	 * Hides the progress dialog and toasts a server timeout on the UI thread. activity must be set
	 * before run, which dereferences it.
	 */
	class ServerTimeoutTask extends TimerTask {
		MainActivity activity;

		@Override public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					if(activity.paused) return;
					if(activity.isFinishing()) return;
					if (activity.progressDialog != null && activity.progressDialog.isShowing())
						activity.progressDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.serverResponseTimeOut), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Gives timeouts their own looper, so a delayed runnable runs off the UI thread and
	 * showConnectionError posts back to the UI thread.
	 */
	public void startHandlerThread(){
		handlerThread = new HandlerThread("HandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Quitting the previous thread drops its pending runnable, so only the latest connect attempt
	 * can time out.
	 */
	public void scheduleTimeout(){					//show a connection error if the server hasn't answered within 20 seconds
		if(handlerThread != null && handlerThread.isAlive()){
			handlerThread.quit();
			handlerThread = null;
		}
		startHandlerThread();
		timeoutRunnable = new ConnectionErrorRunnable();
		handler.postDelayed(timeoutRunnable, 20000);
	}

	/**
	 * Runs on the handler thread after 20 seconds; showConnectionError then stays silent if
	 * connected has become true.
	 */
	class ConnectionErrorRunnable implements Runnable {

		@Override public void run() {
			if(isFinishing()) return;
			showConnectionError(getString(R.string.connectionCouldntEstablished));
		}

	}

	class ConnectionErrorTask extends TimerTask {
		MainActivity activity;

		@Override public void run() {
			if(activity.isFinishing()) return;
			activity.showConnectionError(activity.getString(R.string.connectionCouldntEstablished));
		}
	}

	/**
	 * Linear scan of installed packages by exact name match; a null name or package list gives
	 * false.
	 */
	public boolean isPackageInstalled(String packagename) {		//find if app is installed
		PackageManager pm = getPackageManager();
		List<PackageInfo> appsInstalled = pm.getInstalledPackages(0);
		if(appsInstalled != null && packagename != null) {
			for(PackageInfo packageInfo : appsInstalled) {
				if(packagename.equals(packageInfo.packageName)) return true;
			}
		}
		return false;
	}

	/**
	 * disconnect may already have run in onStop; its null and isConnected checks make a repeated
	 * call harmless.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		disconnect();
	}

	/**
	 * paused is cleared first so callbacks posted from now on update the UI. The flags mark the
	 * lobby, not a game, as visible.
	 */
	@Override protected void onResume() {
		super.onResume();
		paused = false;
		registerReceiver(connectivityReceiver, connectivityFilter);
		gameManager.lobbyVisible = true;
        gameManager.gameVisible = false;

		// With the server enabled and an empty language code stored, the language dialog opens
		// instead; choosing a language triggers the reconnect.
		if(app.isServerEnabled()) {
			if(app.getLanguage().equals(""))
				showLanguageDialog(true);
			else {
				// reconnect runs on a new thread so gameManager.connect does not block the UI
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						reconnect();
					}
				}).start();
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reconnect();
				}
			}).start();

		}

	}

	/**
	 * Setting paused makes every posted callback and dialog return early until onResume or
	 * onActivityResult.
	 */
	@Override protected void onPause() {
		super.onPause();
		paused = true;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that is ignored.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {}
	}

	/**
	 * The callback is reinstalled because disconnect may have removed it. The timeout is armed
	 * before connecting. connected is reset so an earlier success cannot silence a new failure.
	 */
	public void reconnect() {
		gameManager.setCallback(gameListener);
		dismissProgress();

		scheduleTimeout();

		// Re-read because login, logout or a language switch may have replaced the profile.
		account = app.getPlayerProfile();

		connected = false;
		gameManager.connect(account);

	}

	@Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is routed through onBackPressed, so the session is disconnected before finishing.
		// It is consumed, as the default handling would call onBackPressed again on key up.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onBackPressed() {
		// The session is detached before finishing, not left to onStop or onDestroy.
		disconnect();
		finish();
	}

	/**
	 * stopAutoManage is called so the client can be disconnected by hand; any exception from it is
	 * ignored.
	 */
	private void disconnect() {
		if(googleApiClient != null && googleApiClient.isConnected()) {
			try {
				googleApiClient.stopAutoManage(this);
			} catch (Exception e) {
			}
			googleApiClient.disconnect();
		}
		if (gameManager != null) {

			// Another screen may have installed its own callback since, so only this screen's
			// callback is cleared.
			if(gameManager.getCallback() == gameListener)
				gameManager.setCallback(null);
			if(gameManager.getBanner() != null)
				gameManager.getBanner().destroy();
			gameManager.setBanner(null);

		}
		gameClient = null;
	}

	/**
	 * Quitting the timeout thread drops any pending connection error for a screen no longer
	 * visible.
	 */
	@Override protected void onStop() {
		super.onStop();

		if(handlerThread != null && handlerThread.isAlive()){
			handlerThread.quit();
			handlerThread = null;
		}
		if(handler != null){
			handler = null;
		}

		// Disconnects only when no child screen from this menu is being opened.
		if(!startingActivity)
			disconnect();

	}

	/**
	 * Results are delivered before onResume, so paused is cleared here to let showConnectingView
	 * and dialogs run.
	 */
	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		paused = false;
		startingActivity = false;

		// Login reports success with 222, and the player goes straight into the game.
		if(requestCode == 111 && resultCode == 222){   // come from Login

			Intent intent = new Intent(getApplicationContext(), WordGameMultiplayerActivity.class);
			startActivityForResult(intent, 444);
			return;
		}

		// Back from the game, the connecting view shows until the reconnect started by onResume
		// reports a player count. isAdsEnabled is called only when no rate dialog was shown.
		if(requestCode == 444) {		// return from game screen
			showConnectingView();
			if(!AppRater.showRateDialogIfDue(this))
				gameManager.isAdsEnabled();
		}

		// Request code 1 only closes a progress dialog still showing.
		if(requestCode == 1 && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		freshStart = false;

	}

	/**
	 * Posts to the UI thread, so the timeout thread and session callbacks can call it.
	 */
	private void showConnectionError(final String message) {

		runOnUiThread(new Runnable() {
			@Override public void run() {

				if(isFinishing()) return;
				if(errorShowing)return;

				if(paused) return;
				// Once onPlayerCount has reported for this connect, a late timeout or error
				// callback shows no dialog. errorShowing keeps a second error dialog from stacking on
				// an open one.
				if(connected) return;

				// Show failures are swallowed; errorShowing is set only after show returns, so a
				// failure leaves it false.
				try {
					new AlertDialog.Builder(MainActivity.this).setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(getString(R.string.connectionError)).setMessage(message)
							.setPositiveButton(getString(R.string.tryAgain), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
									errorShowing = false;
									reconnect();
								}
							}).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							errorShowing = false;
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							errorShowing = false;
						}
					}).show();
					errorShowing = true;
				} catch(Exception e) {

				}
			}
		});
	}

	/**
	 * Google client connection failures are ignored; sign-out in confirmLogout checks isConnected
	 * instead.
	 */
	@Override public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Hides the menu, clock slider and player count; skipped when finishing or paused.
	 */
	private void showConnectingView() {
		if(isFinishing()) return;
		if(paused) return;

		connectingLayout.setVisibility(View.VISIBLE);
		mainButtonsLayout.setVisibility(View.INVISIBLE);
		clockSlider.setVisibility(View.INVISIBLE);
		onlinePlayerText.setVisibility(View.INVISIBLE);

	}

	AlertDialog languageDialog;

	ProgressDialog loadingDialog;

	/**
	 * exitOnBack is true from onResume when no language is stored, so Back then finishes the
	 * screen; a tap on the label passes false.
	 */
	private void showLanguageDialog(final boolean exitOnBack) {
		if(isFinishing()) return;
		if(paused) return;

		// Only one language dialog at a time.
		if(languageDialog != null && languageDialog.isShowing()) return;

		loadingDialog = ProgressDialog.show(MainActivity.this, "", "", true);
		loadingDialog.setCancelable(true);
		gameManager.loadLanguages(new LanguageCallback() {
			// May run off the UI thread. The item list is built here and only the dialog work is
			// posted. If paused, the loading dialog closes and no choice is offered; onResume asks
			// again while the language is still empty.
			@Override public void onLanguagesLoaded(final ArrayList<Language> languages) {
				if(paused) {
					loadingDialog.dismiss();
					return;
				}

				// Items follow the list order; def marks the stored language, e.g. en, tr with tr
				// stored gives def 1. It stays -1, meaning nothing checked, when the stored code
				// is not in the list.
				CharSequence[] items = new CharSequence[languages.size()];
				int i = 0;
				int def = -1;
				String currentLang = app.getLanguage();

				for(Language language : languages) {
					items[i] = language.name;
					if(language.code.equals(currentLang))
						def = i;
					i++;
				}
				final int def2 = def;

				runOnUiThread(new Runnable() {
					@Override public void run() {
						loadingDialog.dismiss();

						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(getString(R.string.puzzleLanguage));
						if(exitOnBack)
							builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
									if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
										arg0.cancel();
										finish();
										return true;
									}
									return false;
								}
							});
						// A choice stores the URL and language, points the session at the new
						// server, and reloads the user saved for that language. It then reconnects
						// on a new thread behind the connecting view.
						builder.setSingleChoiceItems(items, def2, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int item) {
								Language language = languages.get(item);
								app.setUrl(language.url);
								app.setLanguage(language.code, language.country, language.derivedLanguage);
								gameManager.setServerUrl(language.url);
								languageText.setText(language.code.toUpperCase());
								app.restoreUser();
								account = app.getPlayerProfile();
								showConnectingView();
								new Thread(new Runnable() {
									@Override
									public void run() {
										reconnect();
									}
								}).start();
								dialog.dismiss();

							}

						});
						languageDialog = builder.create();
						// Sets the window animation; getWindow is valid after create and before
						// show.
						languageDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
						languageDialog.show();
					}
				});
			}

		});
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_menu, menu);
		return true;
	}

	/**
	 * After Yes, the saved user is cleared, the Google account is signed out when connected, and
	 * the session reconnects logged out, so onPlayerCount hides the profile and logout buttons.
	 */
	private void confirmLogout() {
		new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_lock_power_off)
				.setTitle(getString(R.string.logout)).setMessage(getString(R.string.wantToLogout))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						app.clearUser();
						// googleApiClient exists only when Play services were available in
						// onCreate, and onStop may have disconnected it since.
						if(AppUtils.isPlayServicesAvailable(MainActivity.this) && googleApiClient.isConnected()) {
							Auth.GoogleSignInApi.signOut(googleApiClient);
						}
						Toast.makeText(MainActivity.this, getString(R.string.loggedOut), Toast.LENGTH_SHORT).show();

						// Reconnect runs on a new thread, as in onResume.
						showConnectingView();
						new Thread(new Runnable() {
							@Override
							public void run() {
								reconnect();
							}
						}).start();

					}

				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
	}

	/**
	 * The menu logout item goes through the same confirmation as the logout button.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(item.getItemId() == R.id.logout) {
			confirmLogout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Safe to call with no dialog; only a showing dialog is dismissed.
	 */
	public void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Wraps the base context with Calligraphy so its font handling applies to views inflated by
	 * this activity.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
