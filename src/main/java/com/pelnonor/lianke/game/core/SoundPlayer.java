/*
 * Plays short asset sounds through a SoundPool, keyed by short ids the caller chooses. load opens
 * an asset and registers it once per id. play looks up the id and plays the sound once, at a
 * volume taken from the device's ringer level.
 */
package com.pelnonor.lianke.game.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

public class SoundPlayer {

	@SuppressWarnings("unused")
	private static final String TAG = SoundPlayer.class.getSimpleName();
	private SoundPool soundPool;
	private AudioManager audioManager;
	private HashMap<Short, Integer> soundIds;
	private Context context;
	private int playId;
	private float volume = 0.8f;
	private int loop = 0;
	
	private SoundPlayer(Context context){
		this.context = context;
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// At most five sounds play at once, on the music stream.
		this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap<Short, Integer>();
	}
	
	public void load(short id, String path) {
		// A duplicate id keeps the first load. A failed open is printed and leaves the id
		// unloaded, so play then ignores it.
		if (!soundIds.containsKey(id)) {
			try {
				AssetFileDescriptor fd = this.context.getAssets().openFd(path);
				int playId = soundPool.load(fd, 1);
				fd.close();
				soundIds.put(id, playId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void play(short id){
		if(soundIds.containsKey(id)){
			// Playback volume follows the ringer stream's volume
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			int current = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// A ringer level of 5 out of 7 gives 5/7, about 0.71, for both channels; the initial
			// 0.8 is overwritten on every play.
			volume = (float) current / max;
			playId = soundIds.get(id);
			soundPool.play(playId, volume, volume, 0, loop, 1);
		}
	}
	
	public static SoundPlayer create(Context context){
		return new SoundPlayer(context);
	}
}
