/*
 * Runs a multiplayer word game round on screen, driven by the GameController session that the
 * application already holds. onCreate takes that session and installs a callback that moves each
 * of the controller's updates (points, time left, word list, start, results) onto the UI thread;
 * onStop puts the earlier callback back and drops the session. onStart registers the connectivity
 * receiver, restarts a worker thread that carries a 20 second connection timeout, and asks the
 * controller to connect. A progress dialog stays up until onGameStarted, onPause or hideProgress
 * removes it; if the game has not started when the timeout fires, the activity finishes. The flags
 * gameStarted and paused are written from callbacks and lifecycle methods and read by the timeout
 * task.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.wordswipe.MaxWidthSquareLinearLayout;
import com.alnorel.wordswipe.MySurfaceView;
import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WordGameMultiplayerActivity extends Activity {

	float scrollOffset = 0f;

	public FlowLayout wordsLayout;
	public TextView addedPointText;

	ListView wordStatList;

	private Button hintButton;

	private LinearLayout emptyView;

	ProgressDialog progressDialog;

	TextView timeText, pointText;
	private Animation scaleOutAnimation;
	private Animation shrinkAnimation;

	private FrameLayout dialogLayout;
	private TextView dialogText;

	private IntentFilter connectivityFilter;
	private BroadcastReceiver connectivityReceiver;

	private final Handler handler = new Handler();

	/**
	 * progressShowing records that this activity opened progressDialog; gameStarted is set by
	 * onGameStarted and stops the timeout from finishing the screen; paused is true between
	 * onPause and onResume.
	 */
	private boolean progressShowing;
	private ConnectTimeoutTask timeoutTask;
	private boolean gameStarted = false;
	public boolean resultsShown = false;
	private boolean paused;
	private boolean hintVisible = false;

	private int listWidth;

	// Closes the activity if the game has not started when the timeout fires
	class ConnectTimeoutTask implements Runnable {

		/**
		 * Runs on the worker thread 20 seconds after restartWorker posts it. finish and the toast
		 * are posted to the UI thread instead of running here.
		 */
		@Override
		public void run() {
			if (isFinishing())
				return;

			if (gameStarted)
				return;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					finish();
					Toast.makeText(
							WordGameMultiplayerActivity.this,
							WordGameMultiplayerActivity.this.getString(R.string.connectionCouldntEstablished),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Used by toggleStatList when it slides the list up. Sound 7 plays as the slide begins, and at
	 * the end the list is set to GONE so it takes no layout space.
	 */
	AnimationListener hideListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			synchronized (game) {
				if (game != null)
				{
					game.getSoundPlayer().play(7);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			wordStatList.setVisibility(View.GONE);
		}
	};

	/**
	 * Used by toggleStatList when it slides the list down. It plays the same sound and sets the
	 * list VISIBLE once the slide-in ends.
	 */
	AnimationListener showListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			synchronized (game) {
				if (game != null)
				{
					game.getSoundPlayer().play(7);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			wordStatList.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Replaced each time showWordList runs. The old adapter's owner is cleared first.
	 */
	public WordCountAdapter wordAdapter;

	/**
	 * The controller's callback from before this screen took over. onStop restores it.
	 */
	GameController.GameCallback previousCallback;

	GameController game;

	public MySurfaceView surfaceView;

	PowerManager.WakeLock wakeLock;

	public GameClient client;

	/**
	 * Starts bound to the main looper. startWorker replaces it with a handler on handlerThread's
	 * looper, so the timeout task runs off the UI thread.
	 */
	Handler workerHandler = new Handler();
	private HandlerThread handlerThread = null;
	ScrollView wordsScrollView;
	public Button mixButton;
	public RelativeLayout badgeParent;
	TextView lastValue;
	GameApplication gameApplication;
	public MaxWidthSquareLinearLayout surfaceContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only small screens also hide the status bar.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main);
		gameApplication = (GameApplication) getApplicationContext();
		dialogLayout = (FrameLayout) findViewById(R.id.dialog);
		dialogText = (TextView) findViewById(R.id.dialog_text);
		dialogText.setTypeface(gameApplication.getSemiBoldTypeface());

		// The connecting dialog is shown before the session is checked. It stays up until the game
		// starts, the screen pauses, or hideProgress runs.
		showProgress(getString(R.string.connectingToGamePleaseWait));

		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		lastValue = (TextView) findViewById(R.id.lastValue);
		badgeParent = (RelativeLayout) findViewById(R.id.badgeParent);
		RelativeLayout hintParent = (RelativeLayout) findViewById(R.id.hintParent);
		RelativeLayout mixParent = (RelativeLayout) findViewById(R.id.mixParent);

		mixButton = (Button) findViewById(R.id.mixButton);
		// The mix and hint buttons draw their labels as glyphs from this bundled icon font.
		Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
		mixButton.setTypeface(iconFont);
		mixButton.setText("\uf01e");

		surfaceContainer= ((MaxWidthSquareLinearLayout)findViewById(R.id.surfaceViewContainer));

		mixButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (game) {
					if (game != null)
					{
						game.mixLetters();
					}
				}
			}
		});

		hintButton = (Button) findViewById(R.id.hintButton);
		hintButton.setTypeface(iconFont);
		hintButton.setText("\uf0eb");
		hintButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleStatList();
			}
		});

		addedPointText = (TextView) findViewById(R.id.addedPointText);
		addedPointText.setTypeface(gameApplication.getSemiBoldTypeface());
		wordsLayout = (FlowLayout) findViewById(R.id.wordsLayout);
		wordsScrollView = (ScrollView) findViewById(R.id.wordsScrollView);

		wordStatList = (ListView) findViewById(R.id.wordStat);
		wordStatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listWidth = wordStatList.getWidth();
		pointText = (TextView) findViewById(R.id.point);
		pointText.setTypeface(gameApplication.getSemiBoldTypeface());
		timeText = (TextView) findViewById(R.id.time);
		surfaceView = (MySurfaceView) findViewById(R.id.mySurfaceView);

		// Without a session there is nothing to play, so the activity finishes before any callback
		// or wake lock is set up.
		game = gameApplication.getSession();
		if (game == null) {
			finish();
			return;
		}

		if (game != null) {
			client = game.getClient();
		}

		// Played on the timer text during the final seconds; see updateTimer.
		scaleOutAnimation = AnimationUtils.loadAnimation(gameApplication, R.anim.scale_out_bigger_letter);
		scaleOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		shrinkAnimation = AnimationUtils.loadAnimation(gameApplication, R.anim.shrink_from_top);
		shrinkAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// The receiver belongs to the application. It is registered in onStart and unregistered in
		// onStop.
		connectivityReceiver = gameApplication.getNetworkState();

		// Each method that touches views wraps its work in runOnUiThread, so the controller may
		// call it from any thread. The methods with empty bodies ignore those events on this
		// screen.
		GameController.GameCallback callback = new GameController.GameCallback() {

			@Override
			public void updatePoints(final int value, int added) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Shows the running total, then refreshes the word list so its counts
						// match.
						pointText.setText(value + "");
						if (wordAdapter != null) {
							wordAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void clearWords() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new set of words hides the overlay and empties the flow layout of word
						// views.
						dialogLayout.setVisibility(View.GONE);
						wordsLayout.removeAllViews();
					}
				});
			}

			@Override
			public void onPlayerCount(int count) {
			}

			@Override
			public void showWordList(final ArrayList<WordCount> wordList) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The outgoing adapter is detached from this activity before a new one is
						// built around wordList.
						if (wordAdapter != null) {
							wordAdapter.setOwner(null);
						}
						wordAdapter = null;
						try {
							wordAdapter = new WordCountAdapter(WordGameMultiplayerActivity.this, R.layout.listitem, wordList);
						} catch (NullPointerException e) {
							// If building the adapter throws NullPointerException, the player
							// leaves the game and the list keeps its old adapter, while
							// wordAdapter stays null.
							synchronized (game) {
								if (game != null)
								{
									game.leaveGame();
								}
							}
							return;
						}
						setWordAdapter(wordAdapter);
					}

					private void setWordAdapter(WordCountAdapter wordAdapter) {
						wordStatList.setAdapter(wordAdapter);
					}
				});
			}

			@Override
			public void showToast(final String text) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppUtils.showToast(getApplicationContext(), text, Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void showDialogLayout(int seconds) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialogLayout.setVisibility(View.VISIBLE);

					}
				});
			}

			@Override
			public void onTimeLeft(final int diff) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Negative remainders are clamped, so -3 displays the same as 0.
						int value = diff;
						if (value < 0)
							value = 0;
						WordGameMultiplayerActivity.this.updateTimer(value);
					}
				});

			}

			@Override
			public void onConnectionError(String message) {
			}

			@Override
			public void onNickChanged(boolean success, String message, String nick) {
			}

			@Override
			public void onEmailApprovalResult(boolean success, String message) {
			}

			@Override
			public void onLoginResult(boolean success, String message) {
			}

			@Override
			public void onStatsReceived(ArrayList<ProfileEntry> stats) {
			}

			@Override
			public void onNewVersion(String message, String packageName) {
			}

			@Override
			public void onStatDetailsReceived(ArrayList<StatsDetail> details) {
			}

			@Override
			public void onGameStarted() {
				// The flag is set before the finishing and paused checks, so the timeout task
				// stands down in every case. While paused, the dialog is left alone, because
				// onPause already dismissed it.
				gameStarted = true;
				if (isFinishing())
					return;
				if (paused) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressShowing) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							progressShowing = false;
						}
					}
				});
			}

			@Override
			public void showResults(final int totalUsers) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (game == null)
							return;
						// The results screen opens once another thread notifies resultLock, or after
						// 100 ms, so the main thread never waits longer. notifyAll then releases
						// whoever waits for the screen to have been started.
						synchronized (game.resultLock) {
							if (game == null)
								return;

							try {
								game.resultLock.wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// WordGameResult receives the player count under the extra key
							// "totalUsers".
							Intent intnt = new Intent(getApplicationContext(), WordGameResult.class);
							intnt.putExtra("totalUsers", totalUsers);
							startActivity(intnt);
							game.resultLock.notifyAll();
						}
					}
				});
			}

			@Override
			public void openMyResults() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intnt = new Intent(getApplicationContext(), MyResults.class);
						startActivity(intnt);
					}
				});
			}

			@Override
			public void onProfileLoaded(ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats,
					int level, int percent) {
			}
		};

		// Keep the previous callback so it can be restored in onStop
		previousCallback = game.getCallback();
		// The session is marked as in the foreground and multiplayer, and is pointed at this
		// activity so it can call showOverlay, showGameDialog and hideProgress.
		paused = false;
		game.inForeground = true;
		game.setCallback(callback);
		game.setActivity(this);

		game.multiplayerActive = true;

		this.emptyView = (LinearLayout) findViewById(R.id.emptyView);

		String tag = getString(R.string.appTag);
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A dim wake lock keeps the screen on but lets it dim. If a SecurityException is
			// thrown, it is swallowed and the game runs without the lock.
			wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK), tag);
			wakeLock.acquire();
		} catch (SecurityException e) {
		}
	}

	/**
	 * Flips hintVisible and slides the word statistics list by its own height, down into view or
	 * up out of view. Before showing it, the method also sets the list's width from the screen
	 * size.
	 */
	public void toggleStatList() {
		hintVisible = !hintVisible;
		final float scale = getResources().getDisplayMetrics().density;

		TranslateAnimation anim = null;
		if (hintVisible) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The conversion is px / (dpi / 160). For example, 1080 px at 480 dpi gives 360 dp.
			double hei = dm.heightPixels;
			double dens = dm.densityDpi;
			double heightDp = hei / ((dens / DisplayMetrics.DENSITY_DEFAULT));
			hei = dm.widthPixels;
			dens = dm.densityDpi;
			double widthDp = hei / ((dens / DisplayMetrics.DENSITY_DEFAULT));
			hei = dm.heightPixels;
			dens = dm.densityDpi;
			heightDp = hei / ((dens / DisplayMetrics.DENSITY_DEFAULT));
			heightDp = (int) Math.ceil(heightDp);
			hei = dm.widthPixels;
			dens = dm.densityDpi;
			widthDp = hei / ((dens / DisplayMetrics.DENSITY_DEFAULT));
			widthDp = (int) Math.ceil(widthDp);

			// With widthDp 360 and a density of 3.0, the width becomes (int)(360 / 4) = 90 dp,
			// then 270 px.
			ViewGroup.LayoutParams params = wordStatList.getLayoutParams();
			// Sets the width in pixels to a quarter of the screen width
			params.width = (int) ((int) (widthDp / 4) * scale);
			wordStatList.setLayoutParams(params);
			wordStatList.requestLayout();

			// The slide starts one list height above the final position and ends at it; the hide
			// path below runs the reverse.
			anim = new TranslateAnimation(0, 0, -wordStatList.getHeight(), 0);
			anim.setAnimationListener(showListener);
		} else {
			anim = new TranslateAnimation(0, 0, 0, -wordStatList.getHeight());
			anim.setAnimationListener(hideListener);
		}

		// Both directions take 300 ms and speed up as they go.
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		wordStatList.startAnimation(anim);
	}

	public void showProgress(String text) {
		// Any earlier dialog is dismissed first, so at most one stays referenced. Nothing new is
		// shown once the activity is finishing.
		if (progressShowing) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressShowing = false;
		}
		if (isFinishing())
			return;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(text);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		progressShowing = true;
	}

	/**
	 * Creates a fresh thread and binds workerHandler to its looper. The thread must be started
	 * before getLooper is called.
	 */
	public void startWorker() {
		handlerThread = new HandlerThread("HandlerThread");
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());
	}

	public void restartWorker() {
		// Quitting the old looper drops its pending messages, including an earlier timeout, so
		// only the timeout posted here can fire.
		if (handlerThread != null && handlerThread.isAlive()) {
			handlerThread.quit();
			handlerThread = null;
		}

		startWorker();
		timeoutTask = new ConnectTimeoutTask();
		workerHandler.postDelayed(timeoutTask, 20 * 1000);
	}

	/**
	 * Releases the adapter and the wake lock, and quits the worker so a pending timeout cannot run
	 * after destruction. The wakeLock check also covers onUserLeaveHint, which already released
	 * and cleared it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wordAdapter != null) {
			wordAdapter.setOwner(null);
			wordAdapter.clear();
			wordAdapter = null;
		}

		if (wakeLock != null) {
			wakeLock.release();
		}
		client = null;
		if (handlerThread != null && handlerThread.isAlive()) {
			handlerThread.quit();
			handlerThread = null;
		}
		timeoutTask = null;
	}

	private void updateTimer(int secondsLeft) {
		// For example, 75 gives minutes 1 and seconds 15, shown as "1:15". A value of 7 shows 7
		// plus the seconds label and starts the scale animation. A value of 0 shows the label
		// without the animation.
		int minutes = secondsLeft / 60;
		int seconds = secondsLeft % 60;
		String secondStr = "" + seconds;

		if (minutes == 0 && seconds < 10 && seconds > 0) {
			timeText.startAnimation(scaleOutAnimation);
		}
		if (minutes >= 1) {
			timeText.setText(minutes + ":" + secondStr);
		} else {
			timeText.setText(secondStr + getString(R.string.sec));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// game is null after onStop, so a restart finishes the screen instead of reusing a
		// released session.
		if (game == null) {
			finish();
			return;
		}

		if (game != null) {
			game.inForeground = true;
		}

		try {
			// Unregistering first, and ignoring IllegalArgumentException when nothing was
			// registered, keeps the receiver from being registered twice.
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
		}
		registerReceiver(connectivityReceiver, connectivityFilter);

		// Restarting the worker and connecting happen on a new thread, so the UI thread does not
		// block on them.
		new Thread(new Runnable() {

			@Override
			public void run() {
				restartWorker();
				if (game != null)
					game.connect();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		synchronized (game) {
			AdListener listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (game != null)
						game.onBannerLoaded();
				}
			};

			// The banner needs at least 500 dp of screen height. For example, 1280 px at 320 dpi
			// is 640 dp and gets a banner, while 480 px at 160 dpi is 480 dp and does not.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int h = 0;
			try {
				double hei = dm.heightPixels;
				double dens = dm.densityDpi;
				double heightDp = hei / ((dens / DisplayMetrics.DENSITY_DEFAULT));

				h = (int) Math.ceil(heightDp);
			} catch (Throwable t) {
				throw new IllegalMonitorStateException();
			}

			if (game != null && game.isAdsEnabled() && h >= 500) {
				// The banner is placed into emptyView, which is then made visible to show it.
				AppUtils.showBanner(game, this, R.id.emptyView, false);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the close confirmation and is consumed, as the default handling
		// would ask again on key up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		confirmClose();
	}

	/**
	 * Yes leaves the game and then finishes. No only dismisses the dialog. Nothing is shown if the
	 * activity is already finishing.
	 */
	private void confirmClose() {
		if (isFinishing())
			return;

		new AlertDialog.Builder(new ContextThemeWrapper(WordGameMultiplayerActivity.this, R.style.AppTheme))

		.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(getString(R.string.closeGame))
				.setMessage(getString(R.string.wantToCloseGame))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						synchronized (game) {
							if (game != null)
								game.leaveGame();
						}
						finish();
					}
				}).setNegativeButton(getString(R.string.no), null).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting paused makes onGameStarted skip its UI work. The progress dialog is dismissed
		// here, so it is not left attached to a window that is going away.
		paused = true;
		if (progressShowing) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressShowing = false;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving for home or another app lets the screen dim. This screen is not resumed (onStart
		// finishes it), so the lock is not taken again; screens the game opens keep it.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// After this block, controller events go to the earlier callback again, and the session is
		// marked stopped.
		synchronized (game) {
			if (game != null)
				game.setCallback(previousCallback);
			previousCallback = null;
			game.setStopped(true);
		}

		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}
		// Dropping the session here means a later onStart finishes the activity.
		game = null;

		showListener = null;
		hideListener = null;
	}

	/**
	 * May be called from any thread. It shows the overlay if needed and replaces its text.
	 */
	public void showOverlay(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialogLayout.getVisibility() != View.VISIBLE) {
					dialogLayout.setVisibility(View.VISIBLE);
				}
				dialogText.setText(text);
			}
		});
	}

	public void showGameDialog(String teamName) {
		// resultsShown is set on the calling thread before the post, so this activity starts
		// GameDialog at most once.
		if (resultsShown)
			return;

		resultsShown = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogLayout.setVisibility(View.GONE);
				Intent intnt = new Intent(getApplicationContext(), GameDialog.class);
				startActivity(intnt);
			}
		});
	}

	/**
	 * May be called from any thread. The dismissal and the flag reset run on the UI thread.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressShowing = false;
			}
		});
	}

	public boolean flag = false;

	/**
	 * Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
	 * inflates.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
