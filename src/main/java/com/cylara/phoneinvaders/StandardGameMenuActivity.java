/*
 * Base activity for the game's menu screens, which subclasses complete by overriding setup() to
 * inflate a layout and assign mainview, btnback, bvideo, txtwait and the video flags. onCreate
 * loads prefs and sets MenuMusicService.audiomuted from them, builds the toast and fade runnables,
 * then calls setup(). onResume starts the music service and, when a background video view exists,
 * registers the surface callbacks and creates a MediaPlayer. The surface callbacks and
 * startvideo() then feed raw resource bvidresid into that player. onPause releases the player and
 * tells the music service to stop, either at once or with a finish action, depending on
 * instantkill, which onChangeActivity() clears and setkillmusicflag() sets.
 */
package com.cylara.phoneinvaders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;

public class StandardGameMenuActivity extends Activity implements MyActivityLoader, SurfaceHolder.Callback {
		public static final String TAG = "com.cylara.phoneinvaders.StandardGameMenuActivity";
		
		public MyHandler handler = null;
		public MyRunnable runnable = null;
		/**
		 * Shows txt as a short toast; newtoast() runs it on the UI thread, so the text may be set
		 * from any thread.
		 */
		private MyRunnable toastrunnable = null;
		
		private boolean mPause = false;
		
		private SharedPreferences prefs = null;
		private SharedPreferences.Editor prefsedit = null;
		
		public volatile boolean isrunnablerunning = false;
		/**
		 * Set and cleared inside one run, so it only stops the toast runnable from re-entering
		 * itself.
		 */
		private volatile boolean istoastrunnablerunning = false;
		
		/**
		 * True by default, so a pause that is not caused by onChangeActivity() makes onPause send
		 * the instantkill action instead of the finish action.
		 */
		private boolean instantkill = true;
		
		public AssetManager assetmgr = null;
		public Typeface font = null;
		public String txt = "";
		
		public View mainview = null;
		public boolean mvisflag = false;
		
		public Button btnback = null;
		
		public SurfaceView bvideo = null;
		private SurfaceHolder bholder = null;
		private MediaPlayer bplayer = null;
		public TextView txtwait = null;
		public boolean bvideodone = false;
		/**
		 * Read when the player is prepared (setLooping) and again on completion, where a true
		 * value restarts the player.
		 */
		public boolean bvideolooped = false;//default to false
		/**
		 * When true, the fade chain is started 1 s after the video is prepared, and the view is
		 * hidden when playback completes.
		 */
		public boolean bhidevidonfinish = false;
		/**
		 * Polled by bfadevid every 2 s; nothing here sets it, so the fade starts only once other
		 * code sets it to true.
		 */
		public boolean bbeginfade = false;
		/**
		 * Becomes true only after a prepared player has been started; resumevideo() does nothing
		 * until then.
		 */
		private boolean bvidcanplay = false;
		
		/**
		 * Drops by 0.125 every 200 ms once fading begins, so 1.0 reaches 0 after 8 ticks, about
		 * 1.6 s.
		 */
		public float bvidalpha = 1.0f;
		private Runnable bfadevid = null;
		
		/**
		 * Zero means no background video, and startvideo() then does nothing.
		 */
		public int bvidresid = 0;//the background video resource id
		
		//for managing layouts and scaling on different devices
	private int screenwidth = 1280;
	/**
	 * Together with screenwidth, the design resolution that setelementposition() scales from.
	 */
	private int screenheight = 720;
	
	public long uid = 0;//the unique identifier for this phone
	public boolean worldcampaign = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//hide notification bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.i(TAG, "onCreate");
		
		//set immersive if api level 18 or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
		    try
		    {
				setImmersive(true);
		    }
			catch (Exception e)
			{
				Log.w(TAG,"Failed to set Immersive Mode");
			}
		}	
			//get unique identifier for this phone
			uid = SConfig.getUniqueID(uid);
			
		//get prefs
			prefs = getSharedPreferences(SConfig.GAMEPREFS,MODE_PRIVATE);
			
			//check to see if the audio is muted
			if (getprefs("com.cylara.phoneinvaders.toggleaudio","1").equals("1"))
				MenuMusicService.audiomuted = false;
			else
				MenuMusicService.audiomuted = true;
			
			Log.i(TAG,"onCreate - music would normally be created here");
			
		//get the asset manager
		assetmgr = this.getAssets();
        
        toastrunnable = new MyRunnable()
        {
        	@Override
	    	public void run() {
	        	if (!istoastrunnablerunning)
	        	{
	        		istoastrunnablerunning = true;
	        		
	        		Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
	        		
	        		istoastrunnablerunning = false;
	        	}  		
	    	}
        };
        
        //fades out the background video once the fade has begun, otherwise checks again later
        bfadevid = new Runnable()
        {

			@Override
			public void run() {
				// When paused or without a video view the chain ends here, because nothing reposts
				// the runnable.
				if (bvideo != null && !mPause) {
	        		 runOnUiThread(new Runnable() {
	        			    public void run() {
	        	        		if (bbeginfade)
	        	        		{
	        	        			bvidalpha -= .125f;
	        	        			if (bvidalpha < 0f)
	        	        			    bvidalpha = 0f;
	        	        			bvideo.setAlpha(bvidalpha);
	        	        			
	        	        			// The callback is removed before reposting, so at most one
	        	        			// tick stays pending; once alpha hits 0 the chain stops.
	        	        			if (bvidalpha > 0) {
	        	        				Handler h = bvideo.getHandler();
	        	        				h.removeCallbacks(bfadevid);
	        	        				bvideo.postDelayed(bfadevid, 200);
	        	        			}
	        	        			
	        	        			if (txtwait != null)
	        					try { 	        						
	        						txtwait.setVisibility(View.INVISIBLE);
	        				} catch (Exception e) {
	        					Log.w(TAG,"error hiding txtview");
	        				}
	        	        		}
	        	        		else
	        	        		{
	        	        		// Fading has not begun yet, so the flag is checked again in 2 s.
	        	        		Handler h = bvideo.getHandler();
	        	        		h.removeCallbacks(bfadevid);
	 				bvideo.postDelayed(bfadevid, 2000);
	        	        		}
						}
	        		 });
				}
				
			}
        	
        };

        // Runs after prefs and both runnables exist, so overrides can use them; the views that
        // setup() assigns are styled just below.
        this.setup();
        
        if (btnback != null)
        {
        //set font
        btnback.setTypeface(font);
        }
        
        if (mainview != null)
        {
        	Log.d(TAG,"mainview not null setting layout nav stuff");
        	mainview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
        }
	}
	
	
	/**
	 * Writes synchronously with commit(); prefs is only assigned in onCreate, so callers must wait
	 * until after it.
	 */
	public void saveprefs(String tname,String tvalue){
			prefsedit = prefs.edit();
			prefsedit.putString(tname, tvalue);
			prefsedit.commit();
	}
	
	public String getprefs(String tname,String defvalue){
		return prefs.getString(tname, defvalue);
	}
	
	public void newtoast(){
		// An empty txt shows nothing.
		if (toastrunnable != null && !txt.equals(""))
			this.runOnUiThread(toastrunnable);
	}
	
	public void newtoast(String tt){
		this.txt = tt;
		this.newtoast();
	}
	
	/**
	 * Hook for subclasses; the base screen has no layout of its own.
	 */
	public void setup(){}
	
	/**
	 * Maps design coordinates to the real display with separate x and y scales, truncating each
	 * result to an int. For example, on a 1920x1080 screen, x=640 gives 1920/1280*640 = 960 and
	 * width=100 gives 150.
	 */
	@SuppressLint({ "InlinedApi", "RtlHardcoded" })
	public void setelementposition(View te,int x,int y,int width,int height)
	{
		try
		{
			//get actual screen dimensions
			DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            //new position
            int newx = (int) (metrics.widthPixels * 1f / screenwidth * x);//width
            int newy = (int) (metrics.heightPixels * 1f / screenheight * y);//height
            
            //new size
            int newwidth = (int) (metrics.widthPixels * 1f / screenwidth * width);//width
            int newheight = (int) (metrics.heightPixels * 1f / screenheight * height);//height
            
         	// FrameLayout params, so te must sit in a FrameLayout parent; top-start gravity makes
         	// the margins offsets from the top-left corner.
         	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
         	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
         		lp.gravity = Gravity.TOP | Gravity.START;
         	else
         		lp.gravity = Gravity.TOP | Gravity.LEFT;
         	
         lp.leftMargin = newx;
         lp.topMargin = newy;
         lp.width = newwidth;
         lp.height = newheight;
         te.setLayoutParams(lp);
         te.getLayoutParams().width = newwidth;
         te.getLayoutParams().height = newheight;
         te.invalidate();
		}
		catch (Exception e){Log.e(TAG,"Error setting element position");}
	}
	
	/**
	 * allows the activity to know when it is ending because we are changing to another activity
	 */
	public void onChangeActivity(int id)
	{
		// The id is ignored here; subclasses switch on it to choose the next screen.
		instantkill = false;
	}
	
	/**
	 * Heap in use is the VM's total memory minus its free memory, in bytes; returns 0 if the
	 * runtime query throws.
	 */
	public long getmemoryusage()
	{
		long memusage = 0;
		try
		{
			long totalmemory = Runtime.getRuntime().totalMemory();//bytes
			long freememory = Runtime.getRuntime().freeMemory();//bytes
			memusage = totalmemory-freememory;
		}
		catch (Exception e){Log.e(TAG,"Error getting memory usage");}
		return memusage;
	}
	
	public void logmemoryusage()
	{
		try
		{
			long totalmemory = Runtime.getRuntime().totalMemory();//bytes
			long freememory = Runtime.getRuntime().freeMemory();//bytes
			Log.d(TAG,"Memory usage:"+ (totalmemory-freememory));
		}
		catch (Exception e){Log.e(TAG,"Error getting memory usage");}
	}
	
public void logmemoryusage(String txt)
{
	try
	{
		long totalmemory = Runtime.getRuntime().totalMemory();//bytes
		long freememory = Runtime.getRuntime().freeMemory();//bytes
		Log.d(TAG,txt+".Memory usage:"+ (totalmemory-freememory));
	}
	catch (Exception e){Log.e(TAG,"Error getting memory usage");}
}
	
	@Override protected void onStop() {
		super.onStop();
		
		// Leaving the screen always ends this instance, so coming back needs a new activity.
		if (!isFinishing()){
			finish();
		}
		
	}
	
	@SuppressLint("InlinedApi")
	@Override protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		mPause = false;
		
		Log.i(TAG,"onResume starting music");

    		// The start action is sent on every resume, pairing with the stop action sent in
    		// onPause.
    		Intent intentm = new Intent(this, MenuMusicService.class);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
    			intentm.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		intentm.setAction("com.cylara.phoneinvaders.MenuMusicService.start");
    		startService(intentm);
    		
    		if (bvideo != null){
        		Log.i(TAG,"bvideo is not null in resume");
        		
        		// The callback is registered only once; later resumes reuse the same holder.
        		if (bholder == null){
        			bholder = bvideo.getHolder();
                 	bholder.addCallback(this);
                 	bholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                 	Log.i(TAG,"bholder created again");
        		}
        		else
        			Log.i(TAG,"bholder already exists");
        		
        		// onPause and surfaceDestroyed release and null the player, so each resume after
        		// them builds a fresh one.
        		if (bplayer == null){        		
		             	//set up video player
		             	bplayer = new MediaPlayer();
		             	bplayer.reset();
		             	bplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		                    @Override
		                    public boolean onError(MediaPlayer mp, int what, int extra) {
		                        		// Returning true marks the error as handled, so
		                        		// MediaPlayer does not go on to call the completion
		                        		// listener for it.
		                        		Log.e(TAG,"bplayer error:"+ what+", " +extra);
		                        return true;
		                    }
		                    });
		             	Log.i(TAG,"created bplayer in resume");
		             	// a surface that outlived the pause calls no surfaceCreated, so the new
		             	// player is given it here
		             	if (bholder.getSurface().isValid())
		             		surfaceCreated(bholder);
        		}
             	else
             		Log.i(TAG,"bplayer is not null");
    		}
    		else
    			Log.i(TAG,"bvideo is null in resume");	
    		
	}
	
	/**
	 * Acts only for the invite screen's tag, and only once a video has already played
	 * (bvidcanplay).
	 */
	public void resumevideo(String tag)
	{	
		Log.i(TAG,"resumevideo called");
		if (tag.equals("com.cylara.phoneinvaders.activities.InviteActivity"))
		{
		if (bvideo != null && bholder != null && bplayer != null)
			{	
			try{
			if (bvidcanplay) {
				Log.i(TAG,"resumevideo attempting to play again");
				startvideo();
			}
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error resuming video playback most likely in invite screen");
			}
		}
		
		}
	}
	
	@Override protected void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
		mPause = true;
		
		//close video player
		if (bplayer != null){
			Log.i(TAG,"on pause - bplayer");
			// isPlaying() and stop() can throw in some player states; the release below is still
			// tried.
			try {
				if (bplayer.isPlaying())
					bplayer.stop();
        	}
        	catch (Exception e){
        		Log.e(TAG,"Error closing video 1");
        	}
            try {
            	bplayer.release();
            	bplayer = null;
        	}
        	catch (Exception e){
        		Log.e(TAG,"Error closing video 2");
        	}	
		}
		
		//stop background music
    		Intent intentm = new Intent(this, MenuMusicService.class);
        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
     			intentm.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	 // A flag that onChangeActivity() cleared lets the music finish across the screen
        	 // change; otherwise it is killed at once.
        	 if (instantkill)
        	 intentm.setAction("com.cylara.phoneinvaders.MenuMusicService.instantkill");
        	 else
     		intentm.setAction("com.cylara.phoneinvaders.MenuMusicService.finish");
             startService(intentm);
	}
	
/**
 * Called by the system or from onResume; it binds the player to the surface and starts playback.
 */
public void surfaceCreated(SurfaceHolder holder) {
	
	Log.i(TAG,"surf created");
	
	//surface is created set the display
	if (bplayer != null)
	{
		try
		{
			bplayer.setDisplay(holder);
				Log.i(TAG,"bplayer has had holder set in surface created");
				startvideo();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error on surf created");
		}
	}
	else
		Log.i(TAG,"bplayer is null in surfacecreated");
}
	
public void surfaceChanged(SurfaceHolder holder,
        int format, int width, int height) {
	Log.i(TAG,"surf changed");
	//surface has changed set the display
	if (bplayer != null)
	{
		Log.i(TAG,"bplayer not null in surf chagned");
		
		try
		{
			Log.i(TAG,"setting display holder in surf changed");
			bplayer.setDisplay(holder);
				// startvideo() returns early while the player is playing; if an earlier prepare is
				// still pending, it resets the player and prepares again.
				startvideo();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error on surf changed");
		}
	}
	else
		Log.i(TAG,"bplayer is null in surf changed");
}
public void surfaceDestroyed(SurfaceHolder holder) {
	Log.i(TAG,"surf destroyed");
	
	// The player depends on this surface, so it is released here and nulled for onResume to
	// rebuild.
	if (bplayer != null)
	{
		try {
			if (bplayer.isPlaying())
				bplayer.stop();
		} catch (Exception e) {
			Log.e(TAG,"Video player exception on stop");
		}
		bplayer.release();
        bplayer = null;
	}
	else
		Log.i(TAG,"bplayer already null surf dest");
}

private void startvideo()
{
	Log.i(TAG,"start video ");
	// Needs a video view, a nonzero resource id and a player; otherwise the call does nothing.
	if (bvideo != null && bvidresid != 0 && bplayer != null)
	{
		try
		{
			//only create if not already playing
			if (bplayer.isPlaying()){
				Log.i(TAG,"video already playing.");
				return;
			}
		}
		catch (Exception e){Log.i(TAG,"expected error");}

			Resources res = getResources();
        	//retrieve bytes
           // The raw resource sits inside a shared file, so the start offset and length below are
           // needed to select just the video.
           AssetFileDescriptor afd = res.openRawResourceFd(bvidresid);
           
           FileDescriptor fd = afd.getFileDescriptor();

         long fdoff = afd.getStartOffset();
           
		//only set the data source if fd is valid
         long fdlen = afd.getLength();
		if (fd != null){
			try {
				Log.i(TAG,"attempting to read fd");
				// reset() returns the player to idle, the only state in which setDataSource is
				// allowed.
				bplayer.reset();
				
				bplayer.setDataSource(fd,fdoff,fdlen);
				Log.i(TAG,"data source set");		    	            	
				bplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					   @Override
				        public void onPrepared(MediaPlayer mp) {
						   Log.i(TAG,"video prepared");
						try {
							// Callbacks from a player that has since been replaced are ignored;
							// they proceed only when mp is the current player or none is stored.
							if (bplayer == null || bplayer == mp){
							
							//show video
							runOnUiThread(new Runnable() {
		        			    public void run() {
		        			    	bvideo.setVisibility(View.VISIBLE);
		        			    	try {
		        			    	if (bhidevidonfinish){
		        			    		Handler h = bvideo.getHandler();
		        			    		// The first fade tick comes after 1 s; from then on
		        			    		// bfadevid reschedules itself.
		        			    		h.postDelayed(bfadevid,1000);
		        			    	}
		        			    	} catch (Exception e){
		        			    		Log.e(TAG,"coudl not get handler");
		        			    	}
		        			}});
							
							 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					                public void onCompletion(MediaPlayer mp) {
					                	if (bplayer == null || bplayer == mp){
					                	
					                	//show some stuff we want to after video complete
					                	runOnUiThread(new Runnable() {
				        			    public void run() {
				        			    	// Set on the UI thread so that screens reading
				        			    	// bvideodone see it together with the view changes.
				        			    	bvideodone = true;
				        			    	if (bhidevidonfinish)
				        			    		bvideo.setVisibility(View.INVISIBLE);
				        			    	
				        			    	if (txtwait != null)
				        					try { 	        						
				        						txtwait.setVisibility(View.INVISIBLE);
				        				} catch (Exception e) {
				        					Log.w(TAG,"error hiding txtview");
				        				}
				        			}});

					                //restart the video if it is looped
					                	try { 
					                if (bvideolooped)
					                	mp.start();
					                	}
					        		catch (Exception e){
					        			Log.w(TAG,"error restarting video");
					        		}
					                }
					                
					            }
					        });
							 
							 Log.i(TAG,"attempting to loop and start video");
							//keep on loop if neccessary
				            mp.setLooping(bvideolooped);
				        	
				            //start video
				            mp.start();
				            Log.i(TAG,"video ought to have started");
				            
				            bvidcanplay = true;
							}
						} catch (Exception e) {
						Log.e(TAG,"error after video prepared trying to start");
						}
				        }
				    });
							 
				// Returns at once; the listener above starts playback when preparation finishes on
				// another thread.
				bplayer.prepareAsync();
				}
		        catch (IllegalArgumentException e) {
		            Log.e(TAG,"iae fd");
		            e.printStackTrace();
		        } catch (IllegalStateException e) {
		        	Log.e(TAG,"ise fd");
		            e.printStackTrace();
		        } catch (IOException e) {
		        	Log.e(TAG,"io fd");
		            e.printStackTrace();
		        } finally {
		        	try {
		        		// The descriptor is closed whether the setup succeeded or threw.
		        		afd.close();
		        	} catch (Exception e){Log.e(TAG,"Error closing fd");}
		        }
			}
	}//vid not null
}

/**
 * makes the next onPause kill the music instantly
 */
public void setkillmusicflag()
{
	// Restores the default that onChangeActivity() cleared.
	instantkill = true;
}

}
