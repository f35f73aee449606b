/*
 * Plays one looping music asset on its own looper thread, driven by intents sent to the service.
 * onStartCommand maps each intent action to a command code, stores it in cmd and posts it to the
 * static handler. The first start action instead spawns the thread, which builds the player
 * through initmusic and loadaudiotrack, creates the handler, posts the current cmd and then loops.
 * Play, pause, mute and finish then run one after another on that thread. The static handler,
 * player, audiomuted and threadrunning are shared between the calling thread and the music thread.
 */
package com.cylara.phoneinvaders;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

@SuppressLint("HandlerLeak")
public class MenuMusicService extends Service {

	/*** AUDIO **/
	// message int commands for media player
	private static final int CMD_PLAY = 0;
	private static final int CMD_PAUSE = 1;
	private static final int CMD_FADEOUT = 2;
	private static final int CMD_FADEIN = 3;
	/**
	 * Finish is the only command sent with a delay, so a start action arriving in that window can
	 * still cancel it with removeMessages.
	 */
	private static final int CMD_FINISH = 4;
	private static final int CMD_START = 5;
	private static final int CMD_MUTEON = 6;
	private static final int CMD_MUTEOFF = 7;
	/**
	 * Written by the mute actions on the calling thread and read on the music thread whenever
	 * playback starts, so a restarted player keeps the mute.
	 */
	public static volatile boolean audiomuted = false;
	private static final String TAG = "com.cylara.phoneinvaders.MenuMusicService";
	// handler used to communicate with media player running on a different
	// thread
	private static Handler handler = null;
	/**
	 * Created, started and released only on the music thread; finishmusic sets it back to null.
	 */
	private static MediaPlayer menumediaplayer = null;
	// logarithmic volume scaling (80 out of 100)
	private final float volume = (float) (1 - (Math.log(80) / Math
			.log(100)));
	/**
	 * Set before the thread starts, so a second start action arriving before the handler exists
	 * does not spawn a second thread; only CMD_FINISH clears it.
	 */
	private static volatile boolean threadrunning = false;
	// used to load assets for audio
	private static AssetManager assetmgr = null;
	// used to determine which audio command should be run next (basically
	// whether we are desired to be playing, pausing, etc
	private volatile int cmd = -1;
	private volatile boolean usecustommusic = false;
	private String custommusicfilename = "";

	/**
	 * No setup happens here; the player and thread are created lazily by the first start action.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started with intents, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, which falls through to the return without
		// doing anything.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.start")) {
					cmd = CMD_START;
					if (!threadrunning) {
						threadrunning = true;
						new Thread(new Runnable() {
							public void run() {
								// audio
								initmusic();
								// Must come before new Handler(), because the no-argument Handler
								// binds to the current thread's looper.
								Looper.prepare();
								handler = new Handler() {
									public void handleMessage(
											Message msg) {
										switch (msg.what) {
										case CMD_PLAY:
											// make sure no other
											// jobs in
											// queue.
											handler.removeCallbacksAndMessages(null);
											if (menumediaplayer != null) {
												try {
													if (!menumediaplayer
															.isPlaying()) {
														menumediaplayer
																.start();

														// volume works out to 1 - ln 80 / ln 100, about 1 -
														// 0.952 = 0.048; the mute flag overrides it with 0.
														if (audiomuted == false) {
															menumediaplayer
																	.setVolume(
																			volume,
																			volume);
														}
														else
														{
															menumediaplayer.setVolume(0,0);
														}
													}
												} catch (Exception e) {
													Log.e(TAG,
															"music player in wrong state");
												}
											} else {
												Log.w(TAG,
														"Music player should be available but isn't");
											}
											break;
										case CMD_PAUSE:
											// make sure no other
											// jobs in
											// queue.
											handler.removeCallbacksAndMessages(null);
											if (menumediaplayer != null) {
												try {
													if (menumediaplayer
															.isPlaying()) {
														menumediaplayer
																.pause();
													}
												} catch (Exception e) {
													Log.e(TAG,
															"music player in wrong state");
												}
											} else {
												Log.w(TAG,
														"Music player should be available but isn't");
											}
											break;
										// The player is released before the looper quits, and the
										// queue is emptied, so no later message runs against it.
										case CMD_FINISH:

											// then release and
											// finish this
											// thread
											MenuMusicService
													.finishmusic();
											handler.removeCallbacksAndMessages(null);
											handler.getLooper()
													.quit();
											// Cleared so the next start action builds a fresh
											// thread and player instead of posting to a dead
											// handler.
											threadrunning = false;
											stopSelf();
											break;
										case CMD_MUTEON:
											if (menumediaplayer != null) {
												try {
													Log.i(TAG,
															"muting audio");
													audiomuted = true;
													menumediaplayer
															.setVolume(
																	0,
																	0);
													Log.i(TAG,
															"audio muted");

												} catch (Exception e) {
													Log.e(TAG,
															"music player in wrong state");
												}
											} else {
												Log.w(TAG,
														"Music player should be available but isn't");
											}
											break;
										case CMD_MUTEOFF:
											if (menumediaplayer != null) {
												try {

													Log.i(TAG,
															"unmuting audio");
													audiomuted = false;
													menumediaplayer
															.setVolume(
																	volume,
																	volume);
													Log.i(TAG,
															"audio unmuted");

												} catch (Exception e) {
													Log.e(TAG,
															"music player in wrong state");
												}
											} else {
												Log.w(TAG,
														"Music player should be available but isn't");
											}
											break;
										// CMD_FADEOUT (2), CMD_FADEIN (3) and the initial
										// CMD_START (5) all land here and only empty the queue.
										// Playback after a start actually begins from onPrepared.
										default:
											// fade commands are not used for
											// menu music service
											handler.removeCallbacksAndMessages(null);
											break;

										}
									}
								};
								// a command that came while the handler was being made is queued before
								// the loop runs
								Message msg = new Message();
								msg.what = cmd;
								if (handler != null) {
									handler.sendMessage(msg);
								}
								// Blocks this thread until CMD_FINISH quits the looper.
								Looper.loop();
							}
						}).start();
					} else {
						// send play command to handler
						if (handler != null) {
							// cancel any pending finish command
							try {
								// A start within 2.75 s of a finish action, or 1 s of an
								// instantkill, removes the delayed finish so the running player
								// survives.
								handler.removeMessages(CMD_FINISH);
							} catch (Exception e) {
								Log.e(TAG, "Error - failed to cancel finish command");
							}
							try {
								Message mess = new Message();
								mess.what = CMD_PLAY;
								handler.sendMessage(mess);
							} catch (Exception err) {
								Log.e(TAG,
										"Error - failed to play music 123");
							}
						}
					}
				}

				// cmd and audiomuted are set even when handler is still null, so the thread's
				// first message and onPrepared still honour the mute.
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.muteon")) {
					try {
						cmd = CMD_MUTEON;
						// kept here too, for a player that the music thread has yet to make
						audiomuted = true;
						Message mess = new Message();
						mess.what = cmd;
						if (handler != null) {
							handler.sendMessage(mess);
						}
					} catch (Exception err) {
						Log.w(TAG,
								"handler problem when muting");
					}
				}

				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.muteoff")) {
					try {
						cmd = CMD_MUTEOFF;
						audiomuted = false;
						Message mess = new Message();
						mess.what = cmd;
						if (handler != null) {
							handler.sendMessage(mess);
						}
					} catch (Exception err) {
						Log.w(TAG,
								"handler problem when unmuting");
					}
				}

				// While the thread is starting, handler is null and only cmd changes; the thread
				// posts that value once its handler exists.
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.play")) {
					cmd = CMD_PLAY;
					Message mess = new Message();
					mess.what = cmd;
					if (handler != null) {
						handler.sendMessage(mess);
					}

				}

				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.pause")) {
					cmd = CMD_PAUSE;
					Message mess = new Message();
					mess.what = cmd;
					if (handler != null) {
						handler.sendMessage(mess);
					}

				}

				// The default branch handles this and only clears the queue, which also cancels a
				// pending finish.
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.fadeout")) {
					cmd = CMD_FADEOUT;
					Message mess = new Message();
					mess.what = cmd;
					if (handler != null) {
						handler.sendMessage(mess);
					}
				}

				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.fadein")) {
					// fade in stuff
					cmd = CMD_FADEIN;
					Message mess = new Message();
					mess.what = cmd;
					if (handler != null) {
						handler.sendMessage(mess);
					}
				}

				// The delay leaves time for a following start action to cancel the shutdown before
				// the player is released.
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.finish")) {
					cmd = CMD_FINISH;
					Message mess = new Message();
					mess.what = cmd;
					// send message with 2.75 seconds delay
					if (handler != null) {
						handler.sendMessageDelayed(mess, 2750);
					}
				}
				
				if (action.equals("com.cylara.phoneinvaders.MenuMusicService.instantkill")) {
					cmd = CMD_FINISH;
					Message mess = new Message();
					mess.what = cmd;
					// send message with 1 second delay
					if (handler != null) {
						handler.sendMessageDelayed(mess, 1000);
					}
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed; the resulting
		// null intent is ignored above.
		return START_STICKY;
	}

	/**
	 * If stop throws, release still runs; setting the field to null lets initmusic and onPrepared
	 * tell that no player is current.
	 */
	private static void finishmusic() {
		// finish music
		if (menumediaplayer != null) {
			Log.i(TAG, "ending any music");
			try {
				if (menumediaplayer.isPlaying()) {
					menumediaplayer.stop();
				}

			} catch (Exception e) {
				Log.e(TAG,
						"Music player not in right state");
			}
			Log.i(TAG, "Releasing music player");
			menumediaplayer.release();
			menumediaplayer = null;
		}
	}

	/**
	 * Any earlier player is released first, so only one player is held at a time.
	 */
	private void initmusic() {
		if (menumediaplayer != null) {
			Log.i(TAG, "Releasing music player");
			menumediaplayer.release();
			menumediaplayer = null;
		}
		Log.i(TAG, "new media player");
		menumediaplayer = new MediaPlayer();
		menumediaplayer.reset();
		Log.i(TAG,
				"setting stream type and volume music player");
		menumediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (audiomuted == false) {
			menumediaplayer.setVolume(volume, volume);
		}
		menumediaplayer.setVolume(0, 0);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call a
		// completion listener.
		menumediaplayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer,
							int what, int extra) {
						Log.e(TAG,
								"Error with media player:" + "what:"
										+ what + " extra:" + extra);
						return true;
					}
				});
		// load the audio track
		loadaudiotrack();
	}

	// deploys ogg audio track to player
	private void loadaudiotrack() {
		if (menumediaplayer != null) {
			AssetFileDescriptor afd = null;
			try {
				// The asset manager is fetched once and cached in a static field.
				if (assetmgr == null) {
					assetmgr = getAssets();
				}
				// An IOException leaves afd null, so no data source is set and the player stays
				// idle.
				afd = assetmgr.openFd("music/track1.ogg");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (afd != null) {
				try {
					Log.i(TAG,
							"setting data source for music");
					if (afd != null) {
						// Offset and length select the track's bytes within the descriptor the
						// asset manager returns.
						menumediaplayer.setDataSource(
								afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
					}
					menumediaplayer
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									// This check skips starting a player that initmusic has
									// already replaced. Playback begins as soon as preparation
									// finishes.
									if (menumediaplayer == null
											|| menumediaplayer == mp) {
										mp.start();
										if (audiomuted == false) {
											mp.setVolume(volume, volume);
										} else {
											mp.setVolume(0, 0);
										}
									}
								}
							});
					menumediaplayer.setLooping(true);
					// Returns at once, so the music thread reaches Looper.prepare without waiting
					// for the track to decode.
					menumediaplayer.prepareAsync();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					Log.e(TAG,
							"Error opening music file - illegala rgument");
				} catch (IllegalStateException e1) {
					Log.e(TAG,
							"Error opening music file- illegal state");
					e1.printStackTrace();
				} catch (IOException e1) {
					Log.e(TAG,
							"Error opening music file - io exception");
					e1.printStackTrace();
				}

				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						Log.i(TAG,
								"Error closing audio file - potentially already closed");
					}
				}
			}
		}
	}

}
