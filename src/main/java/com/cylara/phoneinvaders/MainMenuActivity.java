/*
 * Main menu that shows the stored version and toggles menu music, saving the choice in preferences
 * and sending mute actions to MenuMusicService. It lists saved maps that have both a .png image
 * and a matching .dat notes file, and it routes each button to another activity by a numeric id
 * through onChangeActivity. setup asks UploadService for the version, and onResume registers a
 * broadcast receiver and then asks whether the server is alive. The receiver accepts only replies
 * tagged with the current uid. It stores any data that arrives, or, when a new version is
 * reported, saves it, requests the data from the web and shows "Updating...".
 */
package com.cylara.phoneinvaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class MainMenuActivity extends StandardGameMenuActivity
{
	/**
	 * Picks the top margin of each map entry: 20 when true, 40 otherwise.
	 */
	private boolean istablet = false;
	
	private ScrollView scrmaps = null;
	private LinearLayout layvert = null;
	private TextView txtversion = null;
	private Button btnnewmap = null;
	private Button btnnewdungeon = null;
	private Button btnnewvillain = null;
	private Button btnchkupdate = null;
	private Button btnsupportdev = null;
	private Button btnaudio = null;

	/**
	 * Name of the map to open, without extension; a list entry's click sets it and it is passed to
	 * MapActivity for id 3.
	 */
	private String mapfile = "";
	
	/**
	 * Mirrors the toggleaudio preference, where "1" means on and "0" means off.
	 */
	private boolean audioon = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setup()
	{
		//MENU - MAIN
		setContentView(R.layout.activity_mainmenu);
		mainview = findViewById(R.id.frmlay_mainmenu);
		
		//display version number
		txtversion = findViewById(R.id.txtversion);
		// Shows "1.0" until a newer version has been received and saved.
		String currentversion = getprefs("com.cylara.phoneinvaders.currentversion", "1.0");
		txtversion.setText("Version:" + currentversion);
		
		// Audio counts as on when the preference has never been saved.
		if (getprefs("com.cylara.phoneinvaders.toggleaudio", "1").equals("1"))
			audioon = true;
		else
			audioon = false;

		//button - toggle audio
		btnaudio = findViewById(R.id.btntoggleaudio);
		if (audioon)
			btnaudio.setText("Audio On"); 
		else
			btnaudio.setText("Audio Off");
		btnaudio.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Each click flips the state, saves it, sends the muteon or muteoff action
						// to MenuMusicService, and then relabels the button.
						if (audioon)
						{
							audioon = false;
							
							saveprefs("com.cylara.phoneinvaders.toggleaudio", "0");

							Intent serviceintent = new Intent(MainMenuActivity.this, MenuMusicService.class);
							// FLAG_INCLUDE_STOPPED_PACKAGES is added only on API 12 and later,
							// where the constant exists.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
								serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							serviceintent.setAction("com.cylara.phoneinvaders.MenuMusicService.muteon");
							startService(serviceintent);
						}
						else
						{
							audioon = true;

							saveprefs("com.cylara.phoneinvaders.toggleaudio", "1");
							
							Intent serviceintent = new Intent(MainMenuActivity.this, MenuMusicService.class);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
								serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							serviceintent.setAction("com.cylara.phoneinvaders.MenuMusicService.muteoff");
							startService(serviceintent);
						}

						if (audioon)
							btnaudio.setText("Audio On"); 
						else
							btnaudio.setText("Audio Off");
					}
				});
			}
		});

		//button - back to start screen
		btnback = findViewById(R.id.btnbackZ);
		btnback.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		//all later interaction needs to refer to these panels
		scrmaps = findViewById(R.id.scrmap);
		layvert = findViewById(R.id.layvert);
		
		//button - support page
		btnsupportdev = findViewById(R.id.btnsupport);
		btnsupportdev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onChangeActivity(2);
			}
		});

		//button - new villain
		btnnewvillain = findViewById(R.id.btnnewvillain);
		btnnewvillain.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onChangeActivity(20);
			}
		});

		//button - new map
		btnnewmap = findViewById(R.id.btnnewmap);
		btnnewmap.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onChangeActivity(1);
			}
		});
		
		//button - new dungeon
		btnnewdungeon = findViewById(R.id.btnnewdungeon);
		btnnewdungeon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onChangeActivity(10);
			}
		});
		
		//set up folder structure
		SConfig.setupfolders(MainMenuActivity.this);

		//List previously generated maps
		populatelist();
		
		// Asks UploadService for the current version, tagging the request with uid so the receiver
		// can match the reply.
		Intent serviceintent = new Intent(MainMenuActivity.this, UploadService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		serviceintent.setAction("com.cylara.phoneinvaders.UploadService.requestversion");
		serviceintent.putExtra("com.cylara.phoneinvaders.UploadService.uniqueid", uid);
		startService(serviceintent);
	}

	private void populatelist()
	{
		// Each "X.png" in the image folder becomes an entry only if the notes folder holds a file
		// "X.dat"; "cave.png" with "cave.dat" lists "cave", while "cave.png" alone is skipped. If
		// listFiles returns null, nothing is added, and entries appear in listFiles order.
		File notesfolder = new File(SConfig.NOTESFOLDER);
		File imagefolder = new File(SConfig.MAPIMAGEFOLDER);
		
		File[] filelist = imagefolder.listFiles();
		
		if (filelist != null)
		{
			for (int i = 0; i < filelist.length; i++)
			{
				File fmap = filelist[i];
				String fmapname = fmap.getName();
				
				if (fmapname != null && fmapname.endsWith(".png"))
				{				
					// Removes the four characters of ".png".
					String mapname = fmapname.substring(0, fmapname.length() - 4);
			
					//check for matching .dat file in notes folder
					String notespath = notesfolder.getAbsolutePath();
					// Makes sure a separator sits between the folder path and the file name.
					if (!notespath.endsWith("/"))
						notespath += "/";
					
					File fdat = new File(notespath + mapname + ".dat");
					if (fdat.exists() && fdat.isFile())
					{
						TextView txt = new TextView(MainMenuActivity.this);
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						if (istablet)
							params.topMargin = 20;
						else
							params.topMargin = 40;
						params.leftMargin = 2;
						
						txt.setTextSize(12);
						txt.setText(mapname);
						
						txt.setLayoutParams(params);
	
						// The map name is stored on the view so the click listener can read it
						// back from whichever entry was tapped.
						txt.setContentDescription(mapname); //store map name
						
						txt.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								//start Activity to view map
								mapfile = v.getContentDescription().toString();
	
								onChangeActivity(3);
							}
						});
	
						//adds each item to the list
						layvert.addView(txt);
					}
				}
			}
		}
	}

	//handle app startup, shutdown and background tasks
	@Override
	protected void onPause()
	{
		// Unregistering and clearing the receiver lets setreceiver in onResume build and register
		// a new one.
		super.onPause();
		
		if (loadreceiver != null)
        {
    		unregisterReceiver(loadreceiver);
        }
		loadreceiver = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The receiver is registered before the request is sent so the reply can be caught.
		setreceiver();
		
		Intent serviceintent = new Intent(MainMenuActivity.this, UploadService.class);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		serviceintent.setAction("com.cylara.phoneinvaders.UploadService.isserveralive");
		serviceintent.putExtra("com.cylara.phoneinvaders.UploadService.uniqueid", uid);
		startService(serviceintent);
	}
	
	@Override
	public void onChangeActivity(int id)
	{
		// Each handled id starts one activity and finishes this menu: 1 new map, 2 support, 3 view
		// the map named by mapfile, 10 dungeon, 20 villain; any other id does nothing here.
		super.onChangeActivity(id);
		
		//new map
		if(id == 1)
		{
			// Clears any name left from an earlier list click, so MapActivity receives an empty
			// map file extra.
			mapfile = "";
			startActivity(new Intent(this, MapActivity.class).putExtra("com.cylara.phoneinvaders.mapfile", mapfile));
			finish();
		}
		//support page
		if(id == 2)
		{
			startActivity(new Intent(this, SupportActivity.class));
			finish();
		}
		//new dungeon
		if(id == 10)
		{
			startActivity(new Intent(this, DungeonActivity.class));
			finish();
		}	
		//new villain
		if(id == 20)
		{
			startActivity(new Intent(this, VillainActivity.class));
			finish();
		}
		//view existing map
		if(id == 3)
		{
			startActivity(new Intent(this, MapActivity.class).putExtra("com.cylara.phoneinvaders.mapfile", mapfile));
			finish();
		}
	}
	
	//broadcast receiver
	private UploadCompleteBroadcastReceiver loadreceiver = null;
	private void setreceiver()
	{
		// Registers only when no receiver is held, so repeated calls do not register twice.
		if (loadreceiver == null)
		{
			loadreceiver = new UploadCompleteBroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
	    		{
					final String currentversion = getprefs("com.cylara.phoneinvaders.currentversion", "1.0");
					String version = intent.getStringExtra("com.cylara.phoneinvaders.UploadService.versionnum"); 
					String data = intent.getStringExtra("com.cylara.phoneinvaders.UploadService.data");
					
			    	long tuid = intent.getLongExtra("com.cylara.phoneinvaders.UploadService.uniqueid", -1);
			    	// A reply tagged with any other id is logged and ignored.
			    	if (tuid != uid)
			    		Log.i("com.cylara.phoneinvaders.StandardGameMenuActivity", "uid does not match");
					else
					{
						// uid is replaced with the value from SConfig.getUniqueID before any
						// further request is tagged with it.
						uid = SConfig.getUniqueID();
						
						boolean founddata = false;
						// Non-empty data is saved, and the label is set back to the stored
						// version, replacing "Updating...".
						if (data != null && !data.equals(""))
						{
							saveprefs("com.cylara.phoneinvaders.data", data);
							founddata = true;

							runOnUiThread(new Runnable()
							{
								public void run()
								{
									txtversion.setText("Version:" + currentversion);
								}
							});
						}
						// A different version triggers a data fetch only when this reply carries
						// no data. With "1.0" stored and a reply of "1.1" without data, the new
						// version is saved, data is requested with the new uid, and the label
						// reads "Updating..."; the later reply with data then shows "Version:1.1".
						if (version != null && !founddata && !version.equals(currentversion))
						{
							saveprefs("com.cylara.phoneinvaders.currentversion", version);
							Intent serviceintent = new Intent(MainMenuActivity.this, UploadService.class);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
								serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							serviceintent.setAction("com.cylara.phoneinvaders.UploadService.requestdatafromweb");
							serviceintent.putExtra("com.cylara.phoneinvaders.UploadService.uniqueid", uid);
							startService(serviceintent);

							runOnUiThread(new Runnable()
							{
								public void run()
								{
									txtversion.setText("Updating...");
								}
							});
						}
					}
	    		}
			};
			
			// Listens only for the MainMenuActivity.load action.
			registerReceiver(loadreceiver, new IntentFilter("com.cylara.phoneinvaders.MainMenuActivity.load"));
		}
	}
}
