/*
 * Records microphone audio in two independent ways. start(path), pause, start() and stop drive a
 * MediaRecorder that writes AMR narrowband to a file, and getAmplitude scales its peak level.
 * startRecord instead runs a background thread that captures 22050 Hz stereo 16-bit PCM into
 * memory until stopRecord clears the recording flag. While it runs, that thread updates a coarse
 * level in amplitudeEMA. When it finishes it posts message 8 to the handler, or 7 on failure, and
 * the bytes are then read through getRawData.
 */
package com.almetix.iapppdf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RecordSound {
	private AudioRecord audioRecord;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Holds the latest loop level halved with no smoothing; reset to 0 by both start methods.
	 */
	private double amplitudeEMA = 0;
	private static final double SMOOTHING_FACTOR = 0.6;
	/**
	 * Set by startRecord and static, so all instances share it.
	 */
	private static String filePath = "";
	private static String tempPath = "";
	// 音频采样率 22050
	public static int sampleRateInHz = 22050;
	// 录音的声音通道//CHANNEL_IN_STEREO指立体声，CHANNEL_IN_MONO单声道
	public static int channels = 2;// 立体声
	// 编码制式
	public static int bitSample = 16;
	// 音源
	private int audioSource = MediaRecorder.AudioSource.MIC;
	// 数据写入方式 //CHANNEL_IN_STEREO指立体声，CHANNEL_IN_MONO单声道
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	// 编码方式 PCM_16BIT
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// 缓冲的音频大小
	private int bufferSize = 0;
	private Handler handler;
	/**
	 * Volatile because stopRecord clears it on the caller's thread while the recording thread
	 * polls it.
	 */
	private volatile boolean recording = false;
	/**
	 * Stays null while recording, since the loop clears it first, and is filled only after the
	 * loop ends.
	 */
	private byte[] rawData = null;

	public RecordSound(Handler handler) {
		this.handler = handler;
	}

	/**
	 * A fresh AudioRecord with the minimum buffer for the format is built on every startRecord.
	 */
	private void initAudioRecord() {
		bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);
	}

	private void recordLoop() {
		byte[] buffer = new byte[bufferSize];
		rawData = null;
		int read = 0;
		int size = buffer.length;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 4);
			while (recording) {
				// read returns the number of bytes read or a negative error code.
				read = audioRecord.read(buffer, 0, bufferSize);
				int amplitude = 0;
				// Level example: a mean of squared signed bytes of 6880 gives 6880 / 344 = 20, and
				// 20 >> 1 stores 10.
				for (int i = 0; i < size; i++) {
					amplitude += buffer[i] * buffer[i];
				}
				float amplitudeAvg = (float) amplitude / read;
				int dbReference = 344;
				int level = (int) (amplitudeAvg / dbReference);
				level = Math.abs(level);
				amplitudeEMA = level >> 1;
				// Reads failing with ERROR_INVALID_OPERATION are not appended to the collected
				// audio.
				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					bos.write(buffer, 0, read);
				}
			}
			bos.close();
			// Closing a ByteArrayOutputStream has no effect; its contents become rawData.
			rawData = bos.toByteArray();
			Log.d("bb", "record end ");
			if (rawData != null)
				Log.d("bb", "rawData : " + rawData);
		} catch (IOException e) {
			Log.e("bb", e.toString());
		}
	}

	// 录音子线程
	class RecordingTask implements Runnable {
		public void run() {
			try {
				audioRecord.startRecording();
				// If the recorder did not enter the recording state, it reports 7 and returns
				// without starting the loop.
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
					Log.d("bb", "this is not recording");
					Message msg = new Message();
					msg.what = 7; // 数据有语音文件异常,弹出提示
					handler.sendMessage(msg);
					return;
				}
				recording = true;
				recordLoop();
				// The recorder is released and nulled after the loop, and message 8 signals that
				// rawData is ready.
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				Log.d("bb", "record over");
				Message msg = new Message();
				msg.what = 8;
				handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println("====Exception:" + e.getMessage());
				Message msg = new Message();
				msg.what = 7; // 数据有语音文件异常,弹出提示
				handler.sendMessage(msg);
			}
		}
	}

	// 取得当前音量值
	public double getAmplitude() {
		if (mediaRecorder != null) {
			// getMaxAmplitude gives the peak since the previous call, so 13500 yields 5.0.
			return (mediaRecorder.getMaxAmplitude()) / 2700.0;
		} else
			return 0;

	}

	public double getAmplitudeEMA() {
		return amplitudeEMA;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void pause() {
		// Paused, not stopped, so that start() resumes the same recording.
		if (mediaRecorder != null)
			mediaRecorder.pause();
	}

	/**
	 * Resumes a recorder paused by pause(); it does nothing before start(path).
	 */
	public void start() {
		if (mediaRecorder != null)
			mediaRecorder.resume();
	}

	/**
	 * Reuses an existing recorder and configures source, output format and encoder in the order
	 * MediaRecorder requires. Failures from prepare or start are only printed.
	 */
	public void start(String path) {
		if (mediaRecorder == null)
			mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mediaRecorder.setOutputFile(path);

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			Log.d("bb", "startstart");
			amplitudeEMA = 0;
		} catch (IllegalStateException e) {
			System.out.print(e.getMessage());
		} catch (IOException e) {
			System.out.print(e.getMessage());
		}
	}

	/**
	 * The worker thread is started only when initAudioRecord produced a recorder.
	 */
	public void startRecord(String path) {
		amplitudeEMA = 0;
		filePath = path;
		initAudioRecord();
		if (audioRecord != null) {
			new Thread(new RecordingTask()).start();
		}

	}

	public void stop() {
		if (mediaRecorder != null) {
			Log.d("bb", "start stop");
			mediaRecorder.stop();
			mediaRecorder.release();
			// Nulled so the next start(path) builds a new recorder.
			mediaRecorder = null;

		}
	}

	/**
	 * Returns at once; rawData is available only after the handler receives message 8.
	 */
	public void stopRecord() {
		if (audioRecord != null) {
			// The flag is cleared here; the recording thread leaves after its current read and releases the recorder.
			recording = false;// 停止录音线程
		}
	}
}
