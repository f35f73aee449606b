/*
 * Support screen: setup() wires the back button to finish() and the image to an ACTION_VIEW store
 * intent. Every onPause that occurs while finishing then calls onChangeActivity(0), which lets the
 * menu music finish rather than stop at once and opens the main menu.
 */
package com.cylara.phoneinvaders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class SupportActivity extends StandardGameMenuActivity {
		
		/**
		 * Starts true and is only ever set to true here, so every finishing pause leads back to
		 * the main menu.
		 */
		private volatile boolean goingback = true;
		
		private ImageView imgsupport = null;
		
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		}

		@Override
		public void setup() {
			setContentView(R.layout.activity_support);
			mainview = findViewById(R.id.frmlay_support);
			
			btnback = findViewById(R.id.btnbacksupport);
			btnback.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 	goingback = true;
					    finish();
			        }
			    });
			
			imgsupport = findViewById(R.id.imgsupport);
			imgsupport.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 	getfullgame();
			        }
			    });
	}
		
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
		
		if (isFinishing() && goingback)
		{
			onChangeActivity(0);
		}
	}
	
	@Override
	public void onChangeActivity(int id)
	{
		super.onChangeActivity(id);
		// Id 0 means the main menu; other ids only clear the music kill flag.
		if (id == 0)
		{
			startActivity(new Intent(SupportActivity.this, MainMenuActivity.class));
		    finish();
		}
	}
	
	/**
	 * gets the full version of the game
	 */
	public void getfullgame()
	{
				// A failure to open the listing is only logged.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.cylara.geosword1"));
	    startActivity(intent);
				} catch (Exception e){
					Log.e(TAG,"could not start google play");
				}
	}
}
