/*
 * Captures microphone audio on a background thread, levels it with AudioCompressor, resamples it
 * when the device rate differs from the target rate, and appends big-endian 16-bit bytes to a
 * RewindableInputStream read through rewoundStream. startRecording calls open, which probes a
 * device rate and builds the AudioRecord, then mutes other audio and starts or reuses the capture
 * thread. stopRecording clears the recording flag and stops the device; the thread then drains
 * remaining reads and closes the stream.
 */
package com.beltelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.beltelor.extras.VoiceChangerActivity;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;
import com.laszlosystems.libresample4j.Resampler;

import java.io.IOException;
import java.io.InputStream;

public class BeltelorAudioRecorder implements Runnable {

	AudioRecord audioRecord;
	
	private BeltelorContext ht;
	
	/**
	 * Kept across stop and start while the capture thread is alive, so a new recording continues
	 * into the same data.
	 */
	private RewindableInputStream recordStream;
	private Thread thread;
	/**
	 * Device rate in Hz, 0 until probed; initAudioRecord may replace it with the rate the device
	 * reports.
	 */
	private int recordingRate;
	private boolean recording;
	private int minBufferSize;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private int encodingRate = 16000;
	private AudioDucker audioDucker;
	private AudioCompressor comp = new AudioCompressor();
	
	private int targetRate;

	private Resampler resampler;
	
	static final String[] BAD_DEVICES = {};

	public BeltelorAudioRecorder(BeltelorContext beltelor) {
		this.ht = beltelor;
		this.audioDucker = AudioDucker.getSupportedInstance(beltelor);
	}
	
	private void findSampleRate() {
		// Probed once; validSampleRate also sets minBufferSize as a side effect.
		if (recordingRate != 0) return;
		if (validSampleRate(16000))
			recordingRate = 16000;
		else if (validSampleRate(44100))
			recordingRate = 44100;
		else {
			// Should not happen!
			minBufferSize = recordingRate = 0;
			ht.handleError("AudioRecord: No valid recording rate");
		}
		ht.setFirebaseUserProperty("audio_recordrate", recordingRate + "");
		ht.setFirebaseUserProperty("audio_minbufsize", minBufferSize + "");
	}
	
	public synchronized void open() {
		findSampleRate();
		if (ht.hasPurchasedExtra("com.beltelor.extras.voicechanger")) {
			// For example, a factor of 0.75 gives round(16000*0.75) = 12000 Hz.
			targetRate = Math.round(encodingRate * VoiceChangerActivity.setSpeexParams(ht).sampleRateFactor);
		} else targetRate = encodingRate;
		
		// Checked before the early return so an existing AudioRecord still gets a resampler when
		// the target rate changes.
		if (targetRate != recordingRate && resampler == null) {
			resampler = new Resampler(true, 0.18, 2.0);
		}
		
		if (audioRecord != null) return;
		
		if (recordingRate == 0 || minBufferSize == 0)
			return;
		initAudioRecord();
		// The device may have corrected the recording rate, which can call for the resampler.
		if (targetRate != recordingRate && resampler == null) {
			resampler = new Resampler(true, 0.18, 2.0);
		}
	}
	
	public boolean validSampleRate(int sampleRate) {
		AudioRecord testRecord = null;
		try {
			int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			testRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			minBufferSize = size;
		} catch (IllegalArgumentException e) {
			LogUtils.d("AudioRecord: validSampleRate", e);
			return false;
		} finally {
			if (testRecord != null) testRecord.release();
		}
		return true;
	}
	
	private void initAudioRecord() {
		if (minBufferSize <= 0)
			return;
		LogUtils.d("AudioRecord: init " +
				audioEncoding + " " + channelConfiguration + " " +
				minBufferSize + " " + recordingRate + " -> " + targetRate + "Hz");
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordingRate, channelConfiguration,
				audioEncoding, minBufferSize);
		int rate = audioRecord.getSampleRate();
		if (rate != recordingRate) {
			ht.handleError("Warning: sample rate mismatch, expected " + recordingRate + " got " + rate);
			// guard against rogue values
			if (rate >= 8000 && rate <= 16000)
				recordingRate = rate;
		}
		int channels = audioRecord.getChannelCount();
		if (channels != 1) {
			ht.handleError("Warning: expected mono got " + channels + " channels");
			// With a non-mono device only an 8000 Hz rate changes, doubled to 16000.
			if (recordingRate == 8000)
				recordingRate *= 2;
		}
		int format = audioRecord.getAudioFormat();
		if (format != audioEncoding) {
			ht.handleError("Warning: expected 16 bits got " + format);
		}
		LogUtils.d("AudioRecord: state = " + audioRecord.getState());
	}
	
	@Override
	public void finalize() {
		dispose();
	}
	
	public synchronized void dispose() {
		if (audioRecord != null) {
			LogUtils.d("dispose() " + this);
			stopRecording();
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	public synchronized boolean startRecording() {
		open();
		// open leaves audioRecord null when no rate worked or the buffer size is 0.
		if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			ht.handleError("AudioRecord not initialized");
			return false;
		}
		if (recording) {
			ht.handleError("AudioRecord not stopped");
			return false;
		}
		audioDucker.setMute(true);
		audioRecord.startRecording();
		recording = true;
		// An exited thread left a closed stream, so a fresh stream and thread are made; a live
		// thread keeps writing to the current one.
		if (thread != null && !thread.isAlive())
			recordStream = null;
		if (recordStream == null) {
			recordStream = new RewindableInputStream();
			thread = new Thread(this);			
			thread.setName("AudioRecorder");
			thread.setPriority(6);
			thread.start();
		} else {
			LogUtils.d("AudioRecord continuing thread");
		}
		return true;
	}
	
	/**
	 * Stop recording.
	 * 
	 * If the recording was started and the recorder stopped successfully, then return true.
	 * If no error, but there was no recording for the recorder to stop then return true.
	 * If the recording wasn't started on an initialized recorder then log error and return false. 
	 * 
	 * @return whether the recorder has been successfully stopped (this may be because it wasn't running)
	 */
	public synchronized boolean stopRecording() {
		if (!recording) return true;
		if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			ht.handleError("AudioRecord not initialized");
			return false;
		}
		// If the system already stopped capture, the flag and mute are still cleared, but false is
		// returned.
		if (audioRecord.getRecordingState() !=
				AudioRecord.RECORDSTATE_RECORDING) {
			// The system stopped the recorder; the recording is over all the same.
			ht.handleError("AudioRecord not recording");
			recording = false;
			audioDucker.setMute(false);
			return false;
		}
		audioRecord.stop();
		recording = false;
		audioDucker.setMute(false);
		return true;
	}
	
	public synchronized void resetRecording() {
		stopRecording();
		if (thread != null) {
			// The capture thread checks its interrupt flag before each read.
			thread.interrupt();
			thread = null;
			LogUtils.d("AudioRecord: reset thread");
		}
		recordStream = null;
	}
	
	public InputStream rewoundStream() {
		// Each call returns a new reader, set to blocking mode, over the current recording.
		if (recordStream == null) throw new IllegalArgumentException("Not recording");
		RewindableInputStream.RewoundInputStream is = recordStream.newRewoundInputStream();
		is.setBlocking(true);
		return is;
	}
	
	@Override
	public void run() {
		// Copied so a later open, reset or dispose cannot change what this thread reads or writes.
		AudioRecord record = audioRecord;
		int sampleRate = recordingRate;
		int minBuf = minBufferSize;
		// Largest multiple of minBuf up to sampleRate, at least minBuf: 16000 Hz with minBuf 1280
		// gives 15360, so 7680 shorts per read.
		int bufSize = Math.max(sampleRate - sampleRate%minBuf, minBuf);
		int sbsize = bufSize / 2;
		short[] buffer = new short[sbsize];
		// room for up to twice as many samples after resampling
		byte[] bytes = new byte[bufSize * 2 + 4];
		RewindableInputStream out = recordStream;
		LogUtils.d("AudioRecord thread started, buffer size = " + bufSize);
		int n = 0;
		Thread thread = Thread.currentThread();
		try {
			while (!thread.isInterrupted()) {
				n = record.read(buffer, 0, sbsize);
				// After stop, reads continue until the device returns nothing, so buffered samples
				// are kept; a zero read while recording retries.
				if (recording || n > 0) {
					if (n <= 0) continue;
					if (LogUtils.canDebug())
						LogUtils.d("AudioRecord thread read " + n +" bytes");
					comp.compress(buffer, n);
					short[] resamplebuffer;
					float factor = targetRate*1.0f/recordingRate;
					// At 16000/44100 ≈ 0.363 each input sample yields about 0.363 outputs; buflen
					// allows up to 2n+2 outputs, which bytes holds as 4n+4 bytes.
					if (factor != 1.0f && resampler != null) {
						float[] in = new float[n];
						for (int i = 0; i < n; i++) {
							in[i] = buffer[i];
						}
						int buflen = n*2+2;
						float[] inout = new float[buflen];
						Resampler.Result res = resampler.process(factor, in, 0, n, false, inout, 0, buflen);
						n = res.outputSamplesGenerated;
						LogUtils.d(res.inputSamplesConsumed + " samples -> "
								+ res.outputSamplesGenerated + " factor " + factor);
						
						resamplebuffer = new short[n];
						for (int i = 0; i < n; i++) {
							resamplebuffer[i] = (short) inout[i];
						}
					} else {
						resamplebuffer = buffer;
					}
					AudioCompressor.convert(resamplebuffer, bytes, n);
					out.write(bytes, 0, n*2);
					continue;
				}
				LogUtils.d("AudioRecord thread returned " + n);
				// A startRecording since the last read wins: the loop resumes instead of dropping
				// the stream.
				synchronized(BeltelorAudioRecorder.this) {
					if(recording)continue;
					recordStream = null;
					BeltelorAudioRecorder.this.thread = null;
				}
				break;
			} 
			
		} finally {
			// The stream is closed on every exit path, including exceptions from read or write.
			try {
				out.close();
				LogUtils.d("AudioRecord: recorded " + out.length() + " bytes");
			} catch (IOException e) {
				ht.handleException(e);
			}
		}
		LogUtils.d("AudioRecord thread ending");
	}

	/**
	 * Reports encodingRate, not the device or voice-changed target rate.
	 */
	public int getSampleRate() {
		return encodingRate;
	}
	
	public String getContentType() {
		return "application/x-speex-f1-wb-" + encodingRate;
	}

	public boolean isRecording() {
		return recording;
	}
	 
}
