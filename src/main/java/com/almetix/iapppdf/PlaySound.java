/*
 * Plays audio along two separate paths. A caller-supplied MediaPlayer plays files with pause,
 * resume and position tracking. The no-argument constructor instead builds a streaming AudioTrack
 * for raw 16-bit stereo PCM bytes. Each constructor sets up only one path, so the file methods
 * need the MediaPlayer constructor and play(byte[]) needs the other one. pause and continuePlay
 * share the paused flag and the saved position.
 */
package com.almetix.iapppdf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PlaySound {
	private static final String TAG = "PlaySound";
	private MediaPlayer mediaPlayer;
	private AudioTrack audioTrack;
	private Boolean paused = false; // default is false
	private int duration = 0;


	/**
	 * Playback position in milliseconds, saved by pause or getPosition; continuePlay seeks back to
	 * it.
	 */
	private int position = 0;

	public PlaySound() {
		int bufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
	}

	public PlaySound(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	/**
	 * 继续播放音频
	 */
	public void continuePlay() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
			Log.d("bb", "position=" + position);
			mediaPlayer.start();
			paused = false;
		}

	}

	/**
	 * 获取当前播放的位置
	 */
	public int getPosition() {
		// When not playing, returns the last saved value, e.g. the position taken at the last
		// pause.
		if (mediaPlayer.isPlaying())
			position = mediaPlayer.getCurrentPosition();
		return position;
	}

	/**
	 * 获取总时间
	 */
	public int getTotalTime() {
		// duration holds milliseconds from getDuration, so 95000 gives 95; it is 0 until
		// play(String) succeeds.
		return duration / 1000;
	}

	/**
	 * 暂停音频播放
	 */
	public Boolean pause() {
		// Toggles. From paused it restarts without seeking and returns false; otherwise it saves
		// the position, pauses if playing and returns true. Without a MediaPlayer it returns
		// false.
		if (mediaPlayer != null) {
			if (paused) {
				mediaPlayer.start();
				paused = false;
			} else {
				boolean isPlaying = mediaPlayer.isPlaying();
				Log.d("Kevin", "mediaPlayer.isPlaying() : " + isPlaying);
				if (isPlaying) {
					Log.d("Kevin", "pauseSound1");
					position = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
				}
				paused = true;
			}
			return paused;
		}

		return false;
	}

	/**
	 * 播放声音
	 */
	public boolean play(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			// reset returns the player to idle so a new source can be set. A missing file returns
			// false without touching the player, and any of the four caught exceptions is logged
			// and returns false.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				duration = mediaPlayer.getDuration();
				return true;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException==" + e.toString());
			} catch (SecurityException e) {
				Log.e(TAG, "SecurityException==" + e.toString());
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException==" + e.toString());
			} catch (IOException e) {
				Log.e(TAG, "IOException==" + e.toString());
			}
		}

		return false;
	}

	public boolean play(final byte[] data) {
		if (audioTrack != null) {
			audioTrack.play();
			// Writes the whole array from offset 0 into the streaming track started above.
			audioTrack.write(data, 0, data.length);
			return true;

		}

		return false;

	}

	/**
	 * 释放资源
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			// A released MediaPlayer cannot be reused, so file playback on this object ends here.
			mediaPlayer.release();
			paused = false;
		}
	}

	/**
	 * Prepared callback that starts the outer player and clears the paused flag.
	 */
	public class playlistener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
			paused = false;

		}

	}
}
