/*
 * Full-window list that offers two fixed language names through a plain ArrayAdapter, using the
 * list item layout built into Android. Tapping a row closes the screen without calling setResult.
 * Back calls setResult with RESULT_CANCELED before closing. The session objects are fetched from
 * the application in onCreate just as the other screens do.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LanguageListDialog extends Activity{
	ListView languageList;
	private GameClient client;
	private GameController manager;
	private boolean ready = true;
	private GameApplication application;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.language_list_dialog);
		application = ((GameApplication) getApplicationContext());
		manager = application.getSession();
		client = manager.getClient();
		
	    // The names are added in this order, so position 0 is English and position 1 is Turkish.
	    ArrayList<String> languages = new ArrayList<String>();
	    languages.add("English");
	    languages.add("Turkish");
				
	    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
	    languageList = (ListView)findViewById(R.id.game_list);
	    ArrayAdapter<String> gamesListAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, languages);
    	languageList.setAdapter(gamesListAdapter);
    	
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        		int position, long id) {
        	    // The tapped position is not read here, so any row simply closes the screen.
        	    finish();
        	}
        });	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed and sent through onBackPressed, so the cancelled result is set
	    // before finishing.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	onBackPressed();
	        return true;
	    }else{
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onBackPressed() {
		cancelAndFinish();
	}
	
	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}

}
