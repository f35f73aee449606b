/*
 * Runs server requests in the background when started with one of two action strings, keeps the
 * results in the game's private shared preferences and reports back by broadcast. A session id is
 * read from preferences into the static SConfig.sessionid, or generated and saved when none is
 * stored, before each request. Each request runs on its own thread, sends a broadcast with action
 * com.cylara.phoneinvaders.MainMenuActivity.load carrying the caller's uniqueid, and then calls
 * stopSelf with that start's id. The preference helpers share one lazily opened SharedPreferences
 * object.
 */
package com.cylara.phoneinvaders;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.Random;

public class UploadService extends Service
{
    public static final int NETWORK_GENERALERROR = 10;
    
    private static final String TAG = "com.cylara.phoneinvaders.UploadService";

    /**
     * Opened on the first saveprefs or getprefs call and reused after that; prefsedit is replaced
     * by a fresh editor on every save.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsedit = null;

    /**
     * getuser loads or generates these plain values; the encoded pair holds their URI-encoded
     * forms, built by encodeuserdetails.
     */
    private String username = "";
    private String userpass = "";
    private String encodedusername = "";
    private String encodeduserpass = "";

    @Override
    public void onCreate()
    {
       
    }

    /**
     * Returning null means no client can bind, so work only arrives as start intents in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Uri.encode percent-encodes both values so they can go into a query string; the password goes
     * through encryptpassword first.
     */
    private void encodeuserdetails()
    {
        encodedusername = Uri.encode(username);
        encodeduserpass = Uri.encode(encryptpassword(userpass));
    }

    private String encryptpassword(String pass)
    {
        return pass;
    }

    /**
     * Loads the saved pair. If either value is empty, ten random decimal digits are appended to
     * each, the pair is written back through setuser, and the encoded copies are rebuilt in every
     * case.
     */
    private void getuser()
    {
        SharedPreferences sp = this.getSharedPreferences(SConfig.GAMEPREFS, MODE_PRIVATE);
        username = sp.getString("com.cylara.phoneinvaders.username", "");
        userpass = sp.getString("com.cylara.phoneinvaders.userpass", "");
        if (username.equals("") || userpass.equals(""))
        {
            Random rand = new SecureRandom();
            for (int a = 0; a < 10; a++)
            {
                username += Integer.toString(rand.nextInt(10));
                userpass += Integer.toString(rand.nextInt(10));
            }
            setuser(username,userpass);
        }
        encodeuserdetails();
    }

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is a non-negative decimal of up
     * to 19 digits and has no minus sign in the URL.
     */
    private String newsessionid()
    {
        Random rand = new SecureRandom();
        return Long.toString(rand.nextLong() & Long.MAX_VALUE);
    }

    /**
     * commit writes synchronously, so the pair is stored before this returns.
     */
    private void setuser(String newusername,String newuserpass)
    {
        SharedPreferences sp = this.getSharedPreferences(SConfig.GAMEPREFS, MODE_PRIVATE);
        final SharedPreferences.Editor edit = sp.edit();

        edit.putString("com.cylara.phoneinvaders.username", newusername);
        edit.putString("com.cylara.phoneinvaders.userpass", newuserpass);
        edit.commit();
    }
    
    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
	{
        String action = intent.getAction();
        // Defaults to -1 when the extra is absent; it is echoed in the broadcast so the receiver
        // can match a reply to its request.
        final long uniqueid = intent.getLongExtra("com.cylara.phoneinvaders.UploadService.uniqueid", -1);
        if (action.equals("com.cylara.phoneinvaders.UploadService.requestdatafromweb"))
        {
        	// The id is reused across starts and only created when nothing is stored, so the
        	// server always sees the same user for this install.
        	SConfig.sessionid = getprefs("com.cylara.phoneinvaders.sessionid","");
            if (SConfig.sessionid.equals(""))
            {
                SConfig.sessionid = newsessionid();
                saveprefs("com.cylara.phoneinvaders.sessionid",SConfig.sessionid);
            }
            
        	// The network call runs off the main thread. stopSelf(startId) is reached on success
        	// and failure alike, and stops the service only if no later start has arrived.
        	new Thread(new Runnable()
            {
    			@Override
                public void run()
                {
    				String data = HTTPGet.GetURL(SConfig.SERVERURL + "getdata.php?user=" + SConfig.sessionid);
    				// Only a non-empty reply that ends in the :EOD marker counts as complete;
    				// anything else is dropped and nothing is broadcast.
    				if (data != null && !data.equals("") && data.endsWith(":EOD"))
    				{
    					saveprefs("com.cylara.phoneinvaders.data",data);
    					Intent broadcastintent = new Intent("com.cylara.phoneinvaders.MainMenuActivity.load");
                        broadcastintent.putExtra("com.cylara.phoneinvaders.UploadService.uniqueid", uniqueid);
                        broadcastintent.putExtra("com.cylara.phoneinvaders.UploadService.data",data);
                        sendBroadcast(broadcastintent);
    				}
    				stopSelf(startId);
                }
            }).start();
        }
        if (action.equals("com.cylara.phoneinvaders.UploadService.requestversion"))
        {
        	SConfig.sessionid = getprefs("com.cylara.phoneinvaders.sessionid","");
            if (SConfig.sessionid.equals(""))
            {
                SConfig.sessionid = newsessionid();
                saveprefs("com.cylara.phoneinvaders.sessionid",SConfig.sessionid);
            }
            
        	new Thread(new Runnable()
            {
    			@Override
                public void run()
                {
    				// Cached data is refreshed here without a broadcast; the broadcast below
    				// depends only on the version reply.
    				String data = HTTPGet.GetURL(SConfig.SERVERURL + "getdata.php?user=" + SConfig.sessionid);
    				if (data != null && !data.equals("") && data.endsWith(":EOD"))
    				{
    					saveprefs("com.cylara.phoneinvaders.data",data);
    				}
    				String version = HTTPGet.GetURL(SConfig.SERVERURL + "getversion.php?user=" + SConfig.sessionid);
    				// A version is accepted when it is non-empty, is not the literal fail and is
    				// under 30 characters; the data extra is then set to an empty string.
    				if (version != null && !version.equals("") && !version.equals("fail") && version.length()<30)
    				{
                        Intent broadcastintent = new Intent("com.cylara.phoneinvaders.MainMenuActivity.load");
                        broadcastintent.putExtra("com.cylara.phoneinvaders.UploadService.uniqueid", uniqueid);
                        broadcastintent.putExtra("com.cylara.phoneinvaders.UploadService.versionnum",version);
                        broadcastintent.putExtra("com.cylara.phoneinvaders.UploadService.data","");
                        sendBroadcast(broadcastintent);
    				}
    				stopSelf(startId);
                }
            }).start();
        }
        // If the process is killed, the service is not restarted until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy()
    {
    }


    /**
     * Synchronized because both worker threads from onStartCommand may call it at the same time.
     */
    public synchronized void saveprefs(String name,String value)
    {
    	if (prefs == null) { prefs = getSharedPreferences(SConfig.GAMEPREFS,MODE_PRIVATE); }
        prefsedit = prefs.edit();

        prefsedit.putString(name,value);
        prefsedit.commit();
    }

    public String getprefs(String name,String defvalue)
    {
    	if (prefs == null) { prefs = getSharedPreferences(SConfig.GAMEPREFS,MODE_PRIVATE); }

    	return prefs.getString(name,defvalue);
    }
    
}
