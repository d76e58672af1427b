/*
 * Shows a help page from the game server in a WebView under a caption, with both values taken from
 * the intent extras "title" and "url". The page address is the session controller's server URL
 * joined to the url extra with a slash. Back first steps through the page history and only then
 * closes the screen. The screen destroys its WebView and finishes as soon as it stops.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class Help extends Activity{
	WebView webView;
	private GameClient client;
	private GameController manager;
	private GameApplication application;
	private TextView captionView;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		application = ((GameApplication) getApplicationContext());
		manager = application.getSession();
		client = manager.getClient();
		
		captionView = (TextView) findViewById(R.id.stats_caption);
				
		// Get keys from intent
		Intent intent = getIntent();
		String caption = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		
		captionView.setText(caption);
	    
	    webView = (WebView) findViewById(R.id.webview1);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        webView.getSettings().setMixedContentMode(0);
	    }
	    // For example, a server URL S and a url extra of "rules.html" load S/rules.html.
	    webView.loadUrl(manager.getServerUrl()+"/"+url);
	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	onBackPressed();
	        return true;
	    }else{
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onBackPressed() {
		goBackOrFinish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Destroying the view and then finishing means the screen is not kept once hidden, and the
		// next launch builds a fresh WebView in onCreate.
		webView.destroy();
		webView = null;
		finish();
	}
	
	private void goBackOrFinish() {
		// Back steps through the pages visited inside the help view before it closes the screen.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

}
