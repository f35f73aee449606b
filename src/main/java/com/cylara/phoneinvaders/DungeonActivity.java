/*
 * Shows a dungeon while it is being generated and lets the user save it. setup builds the views,
 * creates a Dungeon, and starts a Handler loop that reads the static Dungeon.generating and
 * Dungeon.progress every 100 ms. The loop shows the percentage until generation stops, then shows
 * the map bitmap once and stops polling. The first back press opens the save panel, and a second
 * back press leaves. Saving runs writemap on a background thread and hides the panel when the
 * write returns. When the activity finishes, onPause releases the dungeon and returns to the main
 * menu.
 */
package com.cylara.phoneinvaders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class DungeonActivity extends StandardGameMenuActivity 
{ 
	/**
	 * Message code for the polling tick; the handler re-sends it to itself every 100 ms until the
	 * map is ready.
	 */
	private static final int UPDATETICK = 1;

	//handle app startup, shutdown and background tasks
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Checked in onPause together with isFinishing; the dungeon is released and the main menu
	 * started only when both are true.
	 */
	private volatile boolean goingback = true;
	/**
	 * True from the first back press until a write finishes; while it is true, the next back press
	 * leaves the activity instead of reopening the panel.
	 */
	private boolean saving = false;
	private FrameLayout frmsave = null;
	private Button btnsave = null;
	private EditText txtsave = null;
	private Dungeon dungeon = null;
	private Handler gamehandler = null;
	/**
	 * Set once generation has ended and the bitmap has been handed to the image view; this ends
	 * the polling loop.
	 */
	private boolean ready = false;
	private ImageView imgmap = null;
	private TextView txtprogress = null;
	
	@Override 
	public void onBackPressed()
	{
		// The first back press shows the save panel rather than leaving; once saving is true, the
		// normal back behaviour runs.
		if (saving)
			super.onBackPressed();
		else
		{
			saving = true;
			runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				frmsave.setVisibility(View.VISIBLE);
    				frmsave.invalidate();
    				frmsave.requestLayout();
    			}
    		});
		}
	}
	
	@Override
	public void setup()
	{
	    setContentView(R.layout.activity_dungeon);
	    mainview = findViewById(R.id.frmlay_dungeon);

	    imgmap = findViewById(R.id.imgdungeon);
	    
	    txtprogress = findViewById(R.id.txtprogress2);
	    
		frmsave = findViewById(R.id.frmoptions2);
		// The save panel starts hidden and only a back press reveals it.
		frmsave.setVisibility(View.INVISIBLE);
		frmsave.invalidate();
	
		txtsave = findViewById(R.id.edsave2);
		btnsave = findViewById(R.id.btnsave2);
		btnsave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						final String fileprefix = txtsave.getText().toString();
						// onPause may release and clear the field while the writer runs; releasing
						// waits for the write
						final Dungeon saved = dungeon;
						// An empty name does nothing, so the panel stays open and saving stays
						// true, and a further back press leaves the activity.
						if (fileprefix == null || fileprefix.length() <= 0)
						{ }
						else
						{
							// The write runs off the UI thread; the panel is hidden and saving
							// reset on the UI thread only after writemap returns.
							new Thread (new Runnable()
							{
								public void run()
								{
									saved.writemap(fileprefix.trim());
									
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											frmsave.setVisibility(View.INVISIBLE);
											saving = false;
										}
									});
								}
							}).start();
						}
					}
				});
			}
		});
	    
		// The static progress counter is reset so the first tick starts from 0 rather than a value
		// left by an earlier generation.
		Dungeon.progress = 0;
		dungeon = new Dungeon(true, "", null);
		
		gamehandler = new Handler()
	    {
	    	@Override
	    	public void handleMessage(final Message msg)
	    	{
	    		switch(msg.what)
	    		{
	    			case UPDATETICK:
	    				// While generating, each tick shows text such as "Progress:45%".
	    				if (Dungeon.generating)
	    				{
	    					runOnUiThread(new Runnable()
	    		    		{
	    		    			public void run()
	    		    			{
	    		    				txtprogress.setVisibility(View.VISIBLE);
	    		    				txtprogress.setText("Progress:" + Dungeon.progress + "%");
	    		        			txtprogress.invalidate();
	    		    			}
	    		    		});
	    				}
	    				else
	    				{
	    					// Only the first tick after generation ends hides the progress text
	    					// and shows the bitmap; ready makes this happen once.
	    					if (!ready)
	    					{
	    						ready = true;
	    						runOnUiThread(new Runnable()
	    			    		{
	    			    			public void run()
	    			    			{
	    			    				txtprogress.setVisibility(View.INVISIBLE);
	    			    				
	    			    				if (dungeon != null && dungeon.bmpmap != null)
	    			        				imgmap.setImageBitmap(dungeon.bmpmap);
	    			    			}
	    			    		});
	    					}
	    				}
	    				
	    				// Reschedules only while not ready, so the tick that shows the map is the
	    				// last one.
	    				if (!ready)
	    				{		
		    				Message msg2 = new Message();
							msg2.what = UPDATETICK;
							gamehandler.sendMessageDelayed(msg2, 100);
	    				}
	    				break;

	    			default:
	    				break;
	    		}
	    	}
	    };

	    // Start polling the dungeon generation progress
	    Message msg = new Message();
		msg.what = UPDATETICK;
		gamehandler.sendMessage(msg);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The bitmap is detached from the view before the dungeon is released, and nothing is
		// released when the activity is only going to the background.
		if (isFinishing() && goingback)
		{
			try
			{
				if (dungeon != null)
				{
					if (imgmap != null)
						imgmap.setImageDrawable(null);
					
					dungeon.release();
					dungeon = null;
				}
			}
			catch (Exception e)
			{
				
			}
			onChangeActivity(0);
		}
	}
	
	@Override
	public void onChangeActivity(int id)
	{
		super.onChangeActivity(id);
		
		//back to the main menu
		if(id == 0)
		{
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
		}
	}

	/**
	 * Maps a rectangle on a 1280x720 design grid to screen pixels; on a 1920x1080 screen, sx 640
	 * gives leftMargin 960 and sh 360 gives height 540, with integer division truncating.
	 */
	private FrameLayout.LayoutParams setwidgetposition(int sx, int sy, int sw, int sh)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int actualWidth = metrics.widthPixels;
		int actualHeight = metrics.heightPixels;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        params.leftMargin = (sx * actualWidth) / 1280;
        params.topMargin = (sy * actualHeight) / 720;
        params.width = (sw * actualWidth) / 1280;
        params.height = (sh * actualHeight) / 720;
        return params;
	}
}
