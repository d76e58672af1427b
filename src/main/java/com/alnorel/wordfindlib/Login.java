/*
 * Logs a player in, either from a typed email or through Google sign-in. Both paths fill the
 * shared PlayerProfile and then ask the session controller to submit the login. onCreate installs
 * LoginCallback on the controller first, so the login result, which may arrive off the UI thread,
 * is posted back and closes the screen on success. A non-cancelable progress dialog covers each
 * attempt, guarded by a timeout task on the controller's timer, and hideProgress cancels that task
 * and dismisses the dialog. When Google Play services are available, sign-in starts on its own in
 * onCreate; otherwise the Google button is hidden.
 */
package com.alnorel.wordfindlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.util.ArrayList;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity implements
	GoogleApiClient.OnConnectionFailedListener{
	EditText emailField;
	Button loginButton;
	private GameClient gameClient;
	private GameController manager;
	private GameApplication application;
	private PlayerProfile profile;
	private ProgressDialog progressDialog;
	private String[] accountNames;
    private GoogleApiClient apiClient;
    /**
     * Set while a connection-failure resolution is pending, so onConnectionFailed ignores further
     * failures until onActivityResult clears it.
     */
    private boolean resolvingError = false;
    /**
     * Lets onConnectionFailed attempt a resolution on its first call; it is turned off as soon as
     * one is attempted.
     */
    private boolean shouldResolve = true;
    private boolean signInRequested = false;
    /**
     * Timeout for the progress dialog currently shown; hideProgress cancels it.
     */
    private TimeoutTask timeoutTask = null;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		application = ((GameApplication) getApplicationContext());
		manager = application.getSession();
		gameClient = manager.getClient();
		// Registered before any login can be sent, so the controller reports its results to this
		// screen.
		manager.setCallback(new LoginCallback());
		profile = application.getPlayerProfile();
		
	    emailField = (EditText)findViewById(R.id.email);

	    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	submitEmail(emailField.getText().toString());
            }

        });
        
        // When the email field takes focus, the soft keyboard is forced open for typing.
        if (emailField.requestFocus()
        	) {
        	getWindow().setSoftInputMode(
        	  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for IME actions, so it is checked before its key code is read.
                // Hardware Enter, on key down only, and the Done action submit. Returning false lets
                // the default editor handling still run.
                if((event!=null&&event.getAction()==KeyEvent.ACTION_DOWN&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER))||(actionId==EditorInfo.IME_ACTION_DONE)){
                	submitEmail(emailField.getText().toString());
                }
                return false;
            }
        });
        
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startGoogleSignIn();
            }

        });
		
        // apiClient is built only inside this branch, so startGoogleSignIn repeats the same
        // availability check before using it.
        if (AppUtils.isPlayServicesAvailable(this)) {
			// Connect Google APIs for sign-in
        	GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		        .requestEmail()
		        .requestIdToken(application.getWebClientId())
		        .requestServerAuthCode(application.getWebClientId())
		        .build();
			
			// enableAutoManage ties the client's connection to this activity's lifecycle and
			// passes connection failures to onConnectionFailed.
			apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
		        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
		        .build();
			
			// Starts sign-in at once, which also shows the progress dialog with its timeout.
			startGoogleSignIn();
        } else {
        	signInButton.setVisibility(View.GONE);
        }
	}
	
    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }	
	
	/**
	 * Only onLoginResult does any work; the other callbacks are empty because this screen reacts
	 * to nothing else from the controller.
	 */
	private class LoginCallback implements GameController.GameCallback {

		@Override
		public void onLoginResult(final boolean result, final String message) {
	        // Posted to the UI thread because the dialog, the toasts and finish must all run
	        // there.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	hideProgress();
	        		// On failure the screen stays open with the message shown in a toast, so the
	        		// user can try again.
	        		if (result) {
		        		// Set result to Login success
		                setResult(222);
		        		// Store user profile for later use
		        		application.saveUser(profile);
		            	// Show info message
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		        		// Finish login activity
		            	finish();
	        		} else {
						// Show error message
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	        		}
	            }
	        });			
		}

		@Override
		public void onGameStarted() {}

		@Override
		public void showResults(int totalUsers) {}

		@Override
		public void updatePoints(int points, int added) {}

		@Override
		public void onConnectionError(String message) {}

		@Override
		public void onNewVersion(String message, String packageName) {}

		@Override
		public void showDialogLayout(int seconds) {}

		@Override
		public void showWordList(ArrayList<WordCount> counts) {}

		@Override
		public void onProfileLoaded(ArrayList<ProfileEntry> info,
				ArrayList<ProfileEntry> infoStats, int level, int percent) {}

		@Override
		public void onNickChanged(boolean success, String message, String nick) {}

		@Override
		public void clearWords() {}

		@Override
		public void onTimeLeft(int seconds) {}

		@Override
		public void showToast(String text) {}

		@Override
		public void onStatsReceived(ArrayList<ProfileEntry> stats) {}

		@Override
		public void onEmailApprovalResult(boolean success, String message) {}

		@Override
		public void openMyResults() {}

		@Override
		public void onPlayerCount(int count) {}

		@Override
		public void onStatDetailsReceived(ArrayList<StatsDetail> details) {}

	}
    
    /**
     * Invalid input only shows a toast and sends nothing. For valid input, the progress dialog and
     * its 15-second timeout appear first, then the profile gets the email and device id, and only
     * then is submitLogin called.
     */
    private void submitEmail(String email) {
        if (!isValidEmail(email)) {
        	// Show a message about invalid email
        	Toast.makeText(getApplicationContext(), getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
        } else {
        	// Show a progress dialog and joining the game
        	showProgress(application.getString(R.string.joiningTheGame), true);
        	
        	// Create user
        	profile.setEmail(email);
            profile.setUniqueId(AppUtils.getDeviceId(this));

            // Send login
			manager.submitLogin();
        }
    }
    
    public void showProgress(String message, boolean useTimeOut){
    	// Clears any earlier dialog and timeout first, so this screen shows one progress dialog at
    	// a time.
    	hideProgress();
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle("");
    	progressDialog.setMessage(message);
    	progressDialog.setIndeterminate(true);
    	// Not cancelable, so it closes only through hideProgress or the timeout task.
    	progressDialog.setCancelable(false);
    	progressDialog.show();

    	if (useTimeOut) {
    		timeoutTask = new TimeoutTask();
    		// Timer delays are in milliseconds, so the task fires after 15 seconds unless
    		// hideProgress cancels it first.
    		manager.timer.schedule(timeoutTask, 15*1000);
    	}
    }
    
	/**
	 * Runs on the controller's timer thread, so the dismissal and the toast are posted to the UI
	 * thread; the login request itself is left alone.
	 */
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (progressDialog != null && progressDialog.isShowing()) {
		            	progressDialog.dismiss();				
					}
					Toast.makeText(getApplicationContext(), getString(R.string.serverResponseTimeOut), Toast.LENGTH_LONG).show();
	            }
	        });
			
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// The request code belongs both to the Google sign-in screen and to a resolution started
    	// in onConnectionFailed, and either one clears resolvingError here.
    	if (requestCode == MainActivity.signInRequestCode) {
    	    resolvingError = false;
    	    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
    	    Log.d(MainActivity.class.getSimpleName(), "handleSignInResult:" + result.isSuccess());
    	    // On success the profile takes the account's email, display name and Google id plus
    	    // the device id, then calls the same submitLogin as the email path; the dialog stays
    	    // up until LoginCallback or the timeout removes it.
    	    if (result.isSuccess()) {
    	        // Signed in successfully, set Google play profile
    	        GoogleSignInAccount acct = result.getSignInAccount();
    	        profile.setEmail(acct.getEmail());
    	        profile.setName(acct.getDisplayName());
    	        profile.setGoogleUserId(acct.getId());
    	        profile.setUniqueId(AppUtils.getDeviceId(this));
    	    	manager.submitLogin();
    	    } else {
    	        // Sign-in failed, show error message
    	    	Snackbar.make(emailField, getString(R.string.connectionCouldntEstablished), Snackbar.LENGTH_LONG).show();
    	    	hideProgress();
    	    }
    	}
		
		// Builds the list of account choices from the returned "accounts" array and adds an
		// "other" entry at the end.
		if (requestCode == 123) {
			System.out.println(resultCode);
			Bundle e = data.getExtras();
    		String[] accounts = e.getStringArray("accounts");
    		int nonNullCount = 0;
    		for (String account : accounts) {
    			if (account != null) {
    				nonNullCount ++;
    		    }
    		}
    		
    		// For example, accounts {a, b, null} give nonNullCount 2, and the first two entries
    		// are copied to make accountNames {a, b, other}.
    		accountNames = new String[nonNullCount+1];
    		for (int i = 0; i < nonNullCount; i++) {
    			accountNames[i] = accounts[i];
    		}
    		// Add the other account option
    		accountNames[nonNullCount] = getString(R.string.other);
		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void startGoogleSignIn() {
		if (AppUtils.isPlayServicesAvailable(this)) {
	        // apiClient is non-null here because onCreate built it under the same check.
	        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
	        startActivityForResult(signInIntent, MainActivity.signInRequestCode);
            // Shown after the sign-in screen is launched; onActivityResult hides it if sign-in
            // fails, and LoginCallback hides it when a login result arrives.
            showProgress(application.getString(R.string.joiningTheGame), true); 
		}		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiClient != null) {
        	// Only a client that is still connected is detached from auto-management and
        	// disconnected.
        	if (apiClient.isConnected()) {
        		apiClient.stopAutoManage(this);
        		apiClient.disconnect();
        	}
        }
    }
    
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (resolvingError) {
			// Already attempting to resolve an error.
			return;
		} else if (signInRequested || shouldResolve) {
			// The first failure, or one that follows a requested sign-in, clears both flags and
			// tries a resolution; if BaseGameUtils cannot start one, resolvingError is reset at
			// once.
			shouldResolve = false;
			signInRequested = false;
			resolvingError = true;
			if (!BaseGameUtils.resolveConnectionFailure(this, apiClient, result, MainActivity.signInRequestCode, getString(R.string.connectionCouldntEstablished))) {
				resolvingError = false;
			}
		}
		// The pending-resolution case returns before reaching this, so the dialog stays up while
		// that resolution runs.
		hideProgress();
	}
    
	public void hideProgress(){
		// The task is cancelled but the field is kept, and cancelling a TimerTask that already ran
		// or was cancelled has no effect.
		if (timeoutTask != null) {
			// Stop the running timeout task
			timeoutTask.cancel();
		}
		
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();				
			}
		}
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for Calligraphy, as the other screens do, so the custom fonts apply on
        // this screen too.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
	
}
