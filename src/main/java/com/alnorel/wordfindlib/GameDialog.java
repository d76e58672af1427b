/*
 * Full-screen message screen for a running game, using the app's semi-bold typeface and an
 * optional ad banner. Its mode comes from the "message" intent extra. With text, it just shows
 * that text and closes on back. Without text, it registers itself with the session controller,
 * which can later push text through showMessage, and back asks before leaving the game. The
 * session objects are read from the application in onCreate, so they must exist before this
 * activity starts.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GameDialog extends Activity{
	TextView dialogText;
	private GameClient client;
	private GameController manager;
	private GameApplication application;
	private LinearLayout adLayout;
	/**
	 * True when back must ask before leaving the game; onCreate sets it from whether a message was
	 * passed.
	 */
	private boolean confirmExit = true;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_dialog);
		application = ((GameApplication) getApplicationContext());
		manager = application.getSession();
		client = manager.getClient();
		
		// Get message from intent
		Intent intent = getIntent();
		String message = intent.getStringExtra("message");
		// A null extra and an empty one are treated the same, so "" also registers the dialog and
		// turns on the exit prompt.
		if (message != null && !message.isEmpty()) {
			confirmExit = false;
		} else {
			manager.registerDialog(this);
			confirmExit = true;
		}
		
	    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
	    dialogText = (TextView)findViewById(R.id.dialog_text);
	    // In registration mode the message is null, so the text stays empty until showMessage
	    // supplies some.
	    dialogText.setText(message);
	    
	    dialogText.setTypeface(application.getSemiBoldTypeface());
	    
	    adLayout = (LinearLayout) findViewById(R.id.gameAdD);
	    
	}
	
	/**
	 * Posts the update to the UI thread, so callers on worker or timer threads can use it; the
	 * view must already have been bound in onCreate.
	 */
	public void showMessage(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	dialogText.setText(message);
            }
        });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Consumes the back key and routes it to the same close logic, returning true so the
	    // default handler does not also finish the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	onBackPressed();
	        return true;
	    }else{
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onBackPressed() {
		confirmClose();
	}
	
	private void confirmClose() {
		if (!confirmExit) {
			finish();
			return;
		}
		
		// Choosing yes leaves the game through the controller and then finishes; choosing no only
		// dismisses the prompt and keeps the screen.
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.closeGame))
		.setMessage(getString(R.string.wantToCloseGame))
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	manager.leaveGame();
			        	finish();
			        }

			    })
		.setNegativeButton(getString(R.string.no), null)
		.show();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (manager.isAdsEnabled()) {
        	// The banner is placed by view id rather than through adLayout, so this still works
        	// after onPause has cleared the field.
        	AppUtils.showBanner(manager, this, R.id.gameAdD, false);
        } else if (adLayout != null) {
        	adLayout.setVisibility(View.GONE);
        }
    }
        
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for the Calligraphy library so the font attributes in the layouts are
        // applied.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (adLayout != null) {
        	adLayout.setVisibility(View.GONE);
        }
        // Once the field is cleared, a later onResume with ads off finds null and skips hiding the
        // layout.
        adLayout = null;
    }
        
    protected void releaseReferences() {
    	client = null;
    	manager = null;
    	application = null;
    }
    	
}
