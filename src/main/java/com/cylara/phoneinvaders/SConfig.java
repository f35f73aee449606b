/*
 * Holds app-wide constants plus mutable static session, ad and folder state. setupfolders resolves
 * a base directory through getStorageFolder: external storage when it is mounted, otherwise a
 * private app directory. It appends each relative folder name, stores the results in the three
 * folder fields and creates the directories. Those fields start empty, so setupfolders must run
 * before code reads them. getUniqueID derives ids from the current time in milliseconds.
 */
package com.cylara.phoneinvaders;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SConfig {
	
	public static final String GAMEPREFS = "com.cylara.phoneinvaders.stdgameprefs";
	
	public static final boolean INDEVMODE = true;
	public static final boolean ALLOWADS = false;
	
	/**
	 * Not final, so it can be changed at runtime.
	 */
	public static boolean ISLOWSPECDEVICE = false;
	
	// result from logging in/signing in
	public static final int NEWUSER = 0;
	public static final int NEWGAME = 1;
	public static final int GAMEOVER = 2;
						
	public static final boolean DEVELOPMENTMODE = true;

	public static final int ADTIME = 20; // how long an ad must stay open for,
											// in seconds
	public static final int ADTIMER = 60; // timer between interstitial ads -
											// seconds

	public static final boolean DEVADS = true;
	/**
	 * Mutable ad state shared through static fields, unlike the final ad timings above.
	 */
	public static boolean okaytoshowad = false;
	public static int adcounter = 0; // counts between calls to show an ad
	
	public static final boolean DEVMOVIECAPTUREMODE = false;
	public static final boolean DEVSCREENSHOTMODE = false;
	
	
	public static final String SUPPORTEMAIL = "support@studio.example";
	
	// base address of the game's server; getversion.php and getdata.php are asked for under it
	public static String SERVERURL = "http://www.gamesite.example/rpg/";
	
	/**
	 * Session values start empty or zero until assigned elsewhere.
	 */
	public static String sessionid = "";
	public static String killerid = "";
	public static String charid = "";
	public static long gametime = 0;
	
	public static String NOTESFOLDER = "";
	public static final String RELNOTESFOLDER = "rpgworldmaker/annotations/";
	public static String MAPIMAGEFOLDER = "";
	public static final String RELMAPIMAGEFOLDER = "rpgworldmaker/maps/";
	public static String DUNGEONFOLDER = "";
	public static final String RELDUNGEONIMAGEFOLDER = "rpgworldmaker/dungeons/";

	/**
	 * Each folder becomes <base>/rpgworldmaker/...; mkdirs creates missing parent directories and
	 * its result is not checked.
	 */
	public static void setupfolders(Context context)
	{
		SConfig.NOTESFOLDER = SConfig.getStorageFolder(context) + SConfig.RELNOTESFOLDER;
		SConfig.MAPIMAGEFOLDER = SConfig.getStorageFolder(context) + SConfig.RELMAPIMAGEFOLDER;
		SConfig.DUNGEONFOLDER = SConfig.getStorageFolder(context) + SConfig.RELDUNGEONIMAGEFOLDER;
		new File(NOTESFOLDER).mkdirs();
		new File(MAPIMAGEFOLDER).mkdirs();
		new File(DUNGEONFOLDER).mkdirs();
	}

	// determine active storage folder basic on availability
	public static String getStorageFolder(Context context) {
		String fileDirectory = "";
		// Only the exact MEDIA_MOUNTED state uses external storage; any other state, such as
		// read-only, falls back to the private directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File externalDirectory = Environment
					.getExternalStorageDirectory();
			fileDirectory = externalDirectory.getAbsolutePath();
			// The trailing slash lets relative names, which have no leading slash, be appended
			// directly.
			if (!fileDirectory.endsWith("/")) {
				fileDirectory += "/";
			}
		} else {
			// getDir creates the private directory if it does not exist yet.
			File internalDir = context.getDir("localstorage",
					Context.MODE_PRIVATE);
			fileDirectory = internalDir.getAbsolutePath();
			if (!fileDirectory.endsWith("/")) {
				fileDirectory += "/";
			}
		}
		return fileDirectory;
	}
	
	
	/**
	 * Offsets the current time by curID; for example, a time of 1000 ms with curID 5 gives 1005.
	 */
	public static long getUniqueID(long curID)
	{
		return System.currentTimeMillis() + curID;
	}
	public static long getUniqueID()
	{
		return System.currentTimeMillis();
	}
}
