package com.beltelor.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.beltelor.model.Audio;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BeltelorAudioQueue {
	
	public interface Delegate {
		/**
		 * Called just prior to the start of message playback.
		 * This should only be used for message specific UI (not status bar notifications)
		 * 
		 * @param messageId
		 */
		public void onAudioQueueStart(String messageId);
		/**
		 * Called prior to the end of message playback.
		 * This should only be used for message specific UI (not status bar notifications)
		 * 
		 * @param messageId
		 */
		public void onAudioQueueEnd(String messageId);
		/**
		 * Called for each queued or playing message when the queue is cancelled
		 * or playback fails.
		 * 
		 * @param messageID
		 */
		public void onAudioQueueCancel(String messageID);
	}
	
	

	private SpeexAudioTrack audioTrack;
	private int streamType = -1;
	private BeltelorContext ht;
	private AudioDucker audioDucker;
	private BlockingQueue<Audio> queue;
	private String playingMessageID;
	private boolean queuePaused;

	private Delegate delegate;

	private static int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	
	/**
	 * Plays one message; a background thread decodes Speex frames and writes PCM to the track.
	 */
	class SpeexAudioTrack extends AudioTrack implements Runnable {

		private Thread thread;
		private InputStream speexIn;

		public SpeexAudioTrack(int streamType, int sampleRateInHz,
				InputStream is) {
			super(streamType, sampleRateInHz, channelConfig, 
					AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, 
							AudioFormat.ENCODING_PCM_16BIT
							),
					AudioTrack.MODE_STREAM);
			speexIn = is;
		}
		
		public void start() {
			// Ducks other audio before playback begins.
			duckAudio(true);
			
			
			// Kickstart the thread that decodes and plays the audio
			if (thread == null) {
				thread = new Thread(this);
				thread.setName("AudioQueue");
				thread.start();
			}
			super.play();
		
		}
		
		@Override
		public void pause() {
			// Pauses the track and releases focus; once the track's buffer is full the decode
			// thread waits in write until start plays it again.
			duckAudio(false);
			super.pause();
		}
		
		public void cancel() {
			duckAudio(false);
			try {
				super.stop();
			} catch (IllegalStateException e) {
				// Ignore
			}
			// Clearing thread makes run exit its loop and skip completion callbacks.
			thread = null;
		}
		
		@Override
		public void run() {
			final int frameSize = 640;
			final byte[] sbuffer = new byte[frameSize];
			SpeexRawDecodingInputStream speexin = new SpeexRawDecodingInputStream(speexIn);
			try {
				int n;
				LogUtils.d("AudioQueue: Thread starting");
				try {
					// A cancelled track stops at the next frame boundary; a read of zero or less
					// ends playback.
					while (thread != null && (n = speexin.read(sbuffer)) > 0) {
						super.write(sbuffer, 0, n);
					}
				} catch (EOFException e) {
					// Write a burst of static to ensure end of sequence is heard
					writeStatic();
					ht.actionLog("Sap-eof");
				}
				LogUtils.d("AudioQueue: Thread completion " + this);
				
				// Flush runs even after cancel; completion is signalled only if not cancelled.
				flush();
				// Test for cancelled thread (no need to signal completion if cancelled, but the
				// track is still released)
				if (thread != null) {
					onCompletion(this);
				} else {
					release();
				}			
			} catch (Exception e) {
				// onError clears playingMessageID so the queue does not advance after a failure.
				onError(this, 0, 0); // Constants meaningless for now
				ht.handleException(e);
			} finally {
				speexin.close();
			}
			LogUtils.d("AudioQueue: Thread ending");
		}

		private void writeStatic() {
			try {
				Random rand = new Random();
				// A quarter second of bytes, e.g. 4000 bytes at 16000 Hz, which is 2000 16-bit
				// samples, one eighth of a second.
				int size = getSampleRate() / 4;
				byte[] buf = new byte[size];
				for (int i = 0; i < size; i++) {
					buf[i] = (byte)rand.nextInt();
				}
				super.write(buf, 0, buf.length);
			} catch (Exception e) {
				LogUtils.d("Error @ end of stream: " + e);
			}
		}

	}

	public BeltelorAudioQueue(BeltelorContext beltelor) {
		this.ht = beltelor;
		this.queue = new LinkedBlockingQueue<Audio>();

		audioDucker = AudioDucker.getSupportedInstance(beltelor);

	}

    /**
     * Locally cancel the message queue
     * 
     * There may currently be a message playing (which is also cancelled)
     * 
     * Playback can be resumed after this call 
     *
     */
	public synchronized boolean cancelPlayback() {
		// Use the Audio objects stored in the queue to determine the contents of 
		// the messages cancelled. The message currently being played can also be cancelled.
		Audio audio = null;
		// Every queued message gets its own cancel callback before the current one is stopped.
		while ((audio = queue.poll()) != null) {
			if (delegate != null)
				delegate.onAudioQueueCancel(audio.getMessageID());
		}
		queue.clear();
		stopPlayback();
		if (delegate != null && playingMessageID != null)
			delegate.onAudioQueueCancel(playingMessageID);
		playingMessageID = null;
		
		// Always returns false.
		return false;
	}
	
	private void stopPlayback() {
		if (audioTrack != null) {
			audioTrack.cancel();
			audioTrack = null;
		}
	}
	
	public synchronized boolean queueMessageWithID(String messageID) {
		Audio audio = ht.getDatabasePersister().fetchAudioMetadataByID(messageID);
		if (audio == null) return false;
		return queueAudio(audio);
	}
	
	private boolean queueAudio(Audio audio) {
		boolean queued = queue.offer(audio);
		// offer should never fail, Queue has no size limit
		if (!queued) {
			LogUtils.w("Audio queue full");
			return false;
		}
		// Starts playback only when idle; otherwise the message waits for onCompletion.
		if (!isPlayingOrPaused()) {
			return playNextAudio();
		} else {
			LogUtils.d("AudioPlayer: already playing");
			LogUtils.actionLog("Sap-continue");
			return true;
		}
	}
	
	private synchronized boolean playNextAudio() {
		// While paused, queued messages stay in place and success is reported.
		if (queuePaused) return true;
		Audio audio = queue.poll();
		if (audio == null) return false;
		// Cleared first so a failure below leaves no stale track.
		audioTrack = null;
		try {
			InputStream is = ht.getDatabasePersister().fetchEncodedAudioStreamByID(audio.getMessageID());
			if (is == null)
				throw new NoSuchElementException("Message audio for " + audio.getMessageID() + " not found");
			BufferedInputStream bs = new BufferedInputStream(is, 1024);
			streamType = ht.getAudioStreamType();
			audioTrack = new SpeexAudioTrack(streamType, audio.getSampleRate(), bs);
			playingMessageID = audio.getMessageID();
			if (delegate != null)
				delegate.onAudioQueueStart(audio.getMessageID());
			audioTrack.start();
			ht.logVoiceMsgPlay();
		} catch (Exception e) {
			ht.handleException(e);
			ht.eventLog("playback", "error", e + "");
			stopPlayback();
			if (delegate != null && playingMessageID != null)
				delegate.onAudioQueueCancel(playingMessageID);
			playingMessageID = null;
			return false;
		}
		return true;
	}
	
	public void playAudioWithStream(Audio a) {
		streamType = ht.getAudioStreamType();
		// Bypasses the queue: no delegate callbacks and playingMessageID stays unset.
		audioTrack = new SpeexAudioTrack(streamType, a.getSampleRate(), a.audioStream);
		audioTrack.start();
	}

	public synchronized void resume() {
		// With a paused track present, restarts it instead of taking the next message.
		if (queuePaused && isPlayingOrPaused() && audioTrack != null) {
			LogUtils.d("AudioQueue: resume with restart");
			queuePaused = false;
			audioTrack.start();
		} else if (queuePaused) {
			LogUtils.d("AudioQueue: resume without restart");
			queuePaused = false;
			// Try to play the next message (if any)
			playNextAudio();
			
		} else {
			queuePaused = false;
		}
	}

	public synchronized void pause() {
		if (isPlayingOrPaused() && audioTrack != null){
			LogUtils.d("AudioQueue: pausing");
			audioTrack.pause();
		}
		queuePaused = true;
	}

	/**
	 * Runs on the decode thread; releases the finished track, then plays the next message or drops
	 * focus when the queue is empty.
	 */
	public synchronized void onCompletion(SpeexAudioTrack audioTrack) {
		audioTrack.release();
		this.audioTrack = null;
		if (playingMessageID != null) {
			if (delegate != null)
				delegate.onAudioQueueEnd(playingMessageID);
			playingMessageID = null;
		}
		
		// Advance to the next message in the queue
		if (!playNextAudio())
			duckAudio(false);
		
	}

	/**
	 * Parameters are unused; always returns false.
	 */
	public synchronized boolean onError(SpeexAudioTrack audioTrack, int i, int j) {
		audioTrack.release();
		this.audioTrack = null;
		duckAudio(false);
		
		if (delegate != null && playingMessageID != null)
			delegate.onAudioQueueCancel(playingMessageID);
		
		LogUtils.actionLog("Sap-err");
		if (LogUtils.canDebug())
			LogUtils.d(delegate + "  " + playingMessageID);
		playingMessageID = null;
		
		return false;
	}
	
	/**
	 * @return true if an audio stream is playing or paused (i.e,
	 * if this audio object is taking up audio resources).
	 */
	public boolean isPlayingOrPaused() {
		// Tracks the message id, not the track state, so it stays true while paused.
		if (playingMessageID != null)
			return true;
		return false;
	}
	
	public synchronized void dispose() {
		cancelPlayback();
		this.delegate = null;
	}
	
	@Override
	public void finalize() {
		duckAudio(false);
		dispose();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
		
	}

	public synchronized void duckAudio(boolean duck) {
		if (audioDucker != null)
			audioDucker.requestFocusForType(streamType, duck);
	}
	

}
