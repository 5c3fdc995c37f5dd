/*
 * Runs as a foreground Android service that fetches incoming messages, downloads and plays their
 * audio, records and submits outgoing messages, and reports message state changes to registered
 * listeners. Server tasks such as account creation, contact and token registration, audio
 * downloads, submissions and cleanup are submitted to a single-thread executor, so they run one at
 * a time in submission order. A separate GetMessagesThread loops against the server for new
 * messages and is replaced whenever connectivity changes. Whether any listener is registered
 * decides whether fetched messages are downloaded at once or parked in deferredMsgs until the
 * first listener returns. A one-minute partial wake lock taken in forceSync is released after the
 * first successful fetch, when the fetch thread ends, or when the network is unusable.
 */
package com.beltelor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.beltelor.R;
import com.beltelor.app.PushToTalkActivity;
import com.beltelor.audio.BeltelorAudioQueue;
import com.beltelor.audio.BeltelorAudioRecorder;
import com.beltelor.audio.RewindableInputStream;
import com.beltelor.audio.SpeexRawEncodingInputStream;
import com.beltelor.model.Audio;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.net.NetworkAccessChecker;
import com.beltelor.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Android service for receiving and sending messages and audio.
 *
 * <p>While listeners are registered (an activity is in the foreground), message state changes are
 * broadcast to them and new messages are downloaded right away. Otherwise downloads are deferred
 * until a listener registers again.
 */
public class BeltelorService extends Service implements BeltelorServiceInterface, BeltelorAudioQueue.Delegate,
		GetAudio.OnAudioDownload, SubmitMessage.OnMessageSubmit {

	/**
	 * Returned to every binding client; LocalBinder.getService hands back this instance directly,
	 * so callers must run in the same process.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Serializes redacting and downloading a fetched batch, because a replaced fetch thread can
	 * still be finishing its batch while the new one starts.
	 */
	private static Object getmsgs_lock = new Object();
	/**
	 * Only used to give each fetch thread a distinct name, incremented in the thread constructor.
	 */
	static int seq = 0;

	/** Mutex for sharing between whoever is in charge of HTTP/message network activity. */
	private static Object networkLock = new Object();
	/**
	 * Static mirror of whether any listener is registered, recomputed on every register and
	 * unregister so isInForeground works without a service instance.
	 */
	private static boolean _inForeground = false;

	private static final boolean IS_FOREGROUND_SERVICE = true;

	private BeltelorAudioQueue audioQueue;
	private BeltelorAudioRecorder audioRecorder;
	private BeltelorContext beltelorContext;

	/** Executor service for background message fetches. */
	private ExecutorService networkExecutor;

	/** If this service has been fully shut down. */
	private volatile boolean shutdown;

	private BeltelorNotifier beltelorNotifier;

	/** Last recording user. If it changes, a new recording has to occur. */
	private String lastRecordingRecipientID;

	private NetworkAccessChecker networkWatchReceiver;
	/**
	 * Backing queue of networkExecutor, kept so onDestroy can drop tasks that have not started
	 * yet.
	 */
	private BlockingQueue<Runnable> opQueue;

	/** Flag to indicate if this service had been started and notification created. */
	private volatile boolean foregroundStarted;

	/** List of classes that want to query/unquery message states as they happen (activities) */
	private Map<Object, OnMessageChangeStateListener> msgChangeListeners = Collections.synchronizedMap(new WeakHashMap<Object, OnMessageChangeStateListener>());

	/**
	 * Held in a field because SharedPreferences keeps its listeners only weakly, and so onDestroy
	 * can unregister the same object.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener userPrefsListener;

	/** Current message state, saved for use when we are resumed. */
	private Map<String, Integer> savedStates = new ConcurrentHashMap<>();

	/** Thread for fetching messages in the background. */
	private GetMessagesThread messageFetchThread;
	private PowerManager.WakeLock mWakeLock;
	private static final String WAKELOCK_KEY = "beltelor:GCM";
	/**
	 * Concurrent because the fetch thread adds to it while resumeDeferredDownloads polls it from
	 * the caller of setPlayOnReceive.
	 */
	private Queue<Message> deferredMsgs = new ConcurrentLinkedQueue<>();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Order matters: beltelorContext must exist before createNotification and the audio
		// objects use it, and the executor must exist before the first submit.
		super.onCreate();
		PowerManager pwrmgr = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pwrmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		shutdown = false;
		LogUtils.d("Service onCreate()");
		beltelorContext = new BeltelorContext(this);
		createNotification();
		audioQueue = new BeltelorAudioQueue(beltelorContext);
		audioQueue.setDelegate(this);
		audioRecorder = new BeltelorAudioRecorder(beltelorContext);
		beltelorNotifier = new BeltelorNotifier(getApplicationContext());
		opQueue = new LinkedBlockingQueue<Runnable>();
		// One core and one maximum thread over an unbounded queue, so tasks never run in parallel
		// and CreateAccount finishes before RegisterContact starts.
		networkExecutor = new ThreadPoolExecutor(1, 1, 60000, TimeUnit.MILLISECONDS, opQueue);

		// when starting service, register with server and get an Auth token
		networkExecutor.submit(new CreateAccount(beltelorContext));

		// now register own name so others can find me
		networkExecutor.submit(new RegisterContact(beltelorContext));

		// register push token if one is still pending
		String saved_token = beltelorContext.getCachedPreferences().getString("gtoken.pending", null);
		// A token saved as pending is registered again on every service start until something
		// clears that preference.
		if (saved_token != null) {
			networkExecutor.submit(new RegisterToken(beltelorContext, saved_token));
		}

		// setup network change detection.
		networkWatchReceiver = new NetworkAccessChecker() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Flags are read before and after the superclass updates its state, so a change
				// caused by this broadcast can be detected.
				int prevFlags = getConnectedFlags();
				super.onReceive(context, intent);
				int currFlags = getConnectedFlags();

				// recycle the fetch thread when connectivity changes, or when none is running
				if ((currFlags != prevFlags && resultCount >= 2) || messageFetchThread == null) {
					beltelorContext.recycleNetwork();
					LogUtils.d("Recycling background message thread - network flags = "
							+ currFlags);
					// Nonzero flags start a new fetch thread; zero only stops the old one and
					// releases the wake lock.
					recycleGetMessagesThread(currFlags != 0);
				} else {
					LogUtils.d("No need to recycle network yet");
				}
			}
		};
		IntentFilter networkStateFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// registerReceiver returns the current sticky connectivity broadcast, which seeds the
		// checker with the state at startup.
		networkWatchReceiver.onStickyIntent(this, registerReceiver(networkWatchReceiver, networkStateFilter));
		registerPreferencesObserver();
		checkForAdFree();
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				networkExecutor.submit(new RegisterContact(beltelorContext));
				networkExecutor.submit(new GetContacts(beltelorContext));
			}
		};
		// The not-exported flag is only available from API 33, so older versions register without
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
		}
	}

	private BroadcastReceiver refreshReceiver;

	public static final String ACTION_REFRESH = "com.beltelor.service.Refresh";
	public static final String ACTION_SYNC = "com.beltelor.service.Sync";
	public static final String ACTION_FRIENDS_UPDATED = "com.beltelor.service.FriendsUpdated";

	/**
	 * Stops any current fetch thread and optionally starts a new one, all under networkLock so two
	 * recyclers cannot both install a thread.
	 */
	private void recycleGetMessagesThread(boolean goodNetwork) {
		synchronized (networkLock) {
			if (messageFetchThread != null) {
				final GetMessagesThread thread = messageFetchThread;
				// GetMessagesThread.interrupt also aborts its request, which may touch the
				// network, and Android rejects network work on the main thread.
				new Thread(new Runnable() { // avoid "network on main thread" exception

					@Override
					public void run() {
						thread.interrupt();
					}
				}).start();
				// Cleared before the replacement is created, so the old thread's finally block
				// sees it is no longer current and leaves the wake lock alone.
				messageFetchThread = null;
			}
			if (goodNetwork) {
				messageFetchThread = new GetMessagesThread();
				messageFetchThread.start();
				LogUtils.setLastActionTimestamp(1, System.currentTimeMillis());
			} else {
				releaseWakeLock();
			}
			// Wakes every thread waiting on networkLock, including a fetch loop sleeping in its
			// backoff wait.
			networkLock.notifyAll();
		}
	}

	/**
	 * Class to fetch messages from the network. Uses long hold connection method.
	 */
	class GetMessagesThread extends Thread {
		private GetMessages getMsgs;
		/**
		 * Set by interrupt, or by the loop itself when a push service exists and no listener is
		 * registered; each loop checks it to stop.
		 */
		private boolean aborted;
		private static final int INITIAL_BACKOFF_MSEC = 500;

		public GetMessagesThread() {
			// The name is built from a shared counter, for example the third thread created is
			// named GetMessages-3.
			super("GetMessages-" + ++seq);
			getMsgs = new GetMessages(beltelorContext);

			// Runs one step below normal priority so background polling yields to UI and audio
			// threads.
			setPriority(Thread.NORM_PRIORITY - 1);
		}

		@Override
		public void run() {
			try {
				// The wake lock is released however _run ends, including on an exception or an
				// abort, unless a newer thread has replaced this one and holds it.
				_run();
			} finally {
				if (messageFetchThread == this) {
					releaseWakeLock();
				}
			}
		}

		/**
		 * Waits for a user ID, does one full fetch, then repeats a wait, check-for-new, fetch
		 * cycle with backoff until aborted or interrupted.
		 */
		public void _run() {
			// we need to wait for birth before we call back to the server
			while (!aborted && beltelorContext.getCurrentUserID() == null) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			if (aborted) {
				return;
			}
			LogUtils.d("Message fetch thread started, id=" + getId());
			getMsgs.setTimeoutMsec(0);
			try {
				checkForNewMessages();
				// Only a successful first fetch reaches this line; after an exception the lock is
				// freed by the run finally block or its one-minute timeout.
				releaseWakeLock(); // release wakelock after the first call
			} catch (Exception e) {
				LogUtils.w("Could not check for new messages: " + e);
				// ignore.
				if (e instanceof SSLPeerUnverifiedException) {
					beltelorContext.logFirebaseEvent("ssl_peer_unverified");
				} else if (e instanceof SSLException) {
					beltelorContext.logFirebaseEvent("ssl_exception");
				}
			}
			if (!isActivityInForeground()) {
				LogUtils.w("not in foreground; waiting for registerOnMessageChangeStateListener()");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
			// Starts at 500 ms and doubles on each failure: 500, 1000, 2000 and so on; after ten
			// failures it would be 512000 and is capped at 300000.
			int waitBackoffMsec = INITIAL_BACKOFF_MSEC; // exponential back off if it continually throws errors.
			while (!aborted) {
				// With push delivery available and no listener, polling is given up; a later
				// forceSync or connectivity change starts a new thread.
				if (hasPushService() && !isActivityInForeground()) {
					aborted = true;
					break;
				}
				if (waitBackoffMsec > 5 * 60 * 1000) {
					waitBackoffMsec = 5 * 60 * 1000; // cap at 5 mins
				}
				try {
					synchronized (getNetworkLock()) {
						// The timed wait can be cut short by notifyAll from recycling or
						// interrupt; an interrupt here throws InterruptedException, which ends the
						// loop.
						getNetworkLock().wait(waitBackoffMsec); // allow calling interrupt if we get network changes.
						if (aborted) {
							break;
						}
					}
					// A full fetch runs unless the server reports no change.
					if (waitForNewMessages()) {
						checkForNewMessages();
					}
					// Any pass that completes without throwing resets the backoff, even if nothing
					// new arrived.
					waitBackoffMsec = INITIAL_BACKOFF_MSEC; // successful, reload back off value
				} catch (InterruptedException e) {
					break;
				} catch (IOException io) {
					if (!aborted) {
						LogUtils.d("Message thread error: " + io.toString());
					}
					// Only failures from the wait or the full fetch double the delay; errors
					// inside waitForNewMessages are absorbed there.
					waitBackoffMsec *= 2;
				} catch (Exception e) {
					if (!aborted) {
						beltelorContext.handleException(e);
					}
					waitBackoffMsec *= 2;
				}
			}
			LogUtils.d("Message fetch thread exited, id=" + getId());
		}

		/**
		 * An IllegalStateException from the request resets the HTTP layer and the request, then
		 * retries exactly once; a second failure propagates to the loop.
		 */
		private int checkForNewMessages() throws Exception {
			try {
				getMsgs.execute();
			} catch (IllegalStateException e) {
				beltelorContext.resetHTTP();
				getMsgs.reset(beltelorContext);
				getMsgs.execute();
			}
			synchronized (getmsgs_lock) {
				getMsgs.redactMessages();
				List<Message> indexedMessages = getMsgs.getLastReceivedMessages();
				// A null or empty result returns 0 and touches no listener or notification.
				if (indexedMessages != null && indexedMessages.size() > 0) {
					downloadMessages(indexedMessages);
					// Local incoming notifications are posted only when there is neither a push
					// service nor a registered listener.
					if (!hasPushService() && !isActivityInForeground()) {
						beltelorNotifier.sendIncomingNotifications(indexedMessages,
								!audioRecorder.isRecording(), !isActivityInForeground());
					}
					return indexedMessages.size();
				} else {
					return 0;
				}
			}
		}

		/**
		 * Returns false only when the server says nothing changed; after any exception it returns
		 * true unless aborted, so the caller still does a full fetch.
		 */
		private boolean waitForNewMessages() {

			try {
				if (!getMsgs.executeNewMessages()) {
					// not modified, skip downloading messages
					return false;
				}
			} catch (IOException e1) {
				LogUtils.d("Could not get NewMessages: " + e1);
			} catch (InterruptedException e2) {
				LogUtils.d("Could not get NewMessages: " + e2);
			} catch (Exception e) {
				LogUtils.w("Could not get NewMessages", e);
			}
			return !aborted;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			try {
				LogUtils.d("Message fetch thread aborting, id=" + getId());
				synchronized (networkLock) {
					aborted = true;
					networkLock.notifyAll(); // a GetMessages that receives no updates may be in wait state!
				}
				getMsgs.abort();
			} catch (Exception e) {
				// interrupting on android can cause network on UI thread exceptions
				LogUtils.d("Error stopping thread, may be OK", e);
			}
		}
	}

	/**
	 * Each start command forces a sync and ensures the foreground notification; START_STICKY asks
	 * the system to restart the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		forceSync();
		createNotification();
		return START_STICKY;
	}

	/**
	 * Without listeners the whole batch is queued for resumeDeferredDownloads and nothing is
	 * downloaded.
	 */
	private void downloadMessages(List<Message> indexedMessages) {
		if (!isActivityInForeground()) {
			// downloads wait until a listener registers again
			LogUtils.d("Deferring " + indexedMessages.size() + " msgs");
			deferredMsgs.addAll(indexedMessages);
			return;
		}
		Iterator<Message> msgIter = indexedMessages.iterator();
		while (msgIter.hasNext()) {
			Message nextMsg = msgIter.next();
			boolean dlnow = true;
			// Group messages are downloaded only when that group is the current recipient; other
			// groups are reported to listeners with the message object so the UI can show them.
			if (nextMsg.getSender().isGroup()) {
				String groupID = nextMsg.getSender().getResolvedID();
				String currentRecipientID = beltelorContext.getCurrentRecipientID();
				dlnow = groupID.equals(currentRecipientID);
				if (!dlnow) {
					// for groups not currently open, only tell the UI that there's something new
					notifyMessageStateChanged(nextMsg.getID(), 1, nextMsg);
				}
			}
			if (dlnow) {
				downloadMessage(nextMsg);
			}
		}
	}

	/**
	 * Reports the message to listeners first, then queues a GetAudio on the executor; its result
	 * comes back through onDownload or onDownloadFailure.
	 */
	private void downloadMessage(Message nextMsg) {
		if (LogUtils.canDebug()) {
			LogUtils.d("Downloading message " + nextMsg);
		}
		notifyMessageStateChanged(nextMsg.getID(), 0, nextMsg);
		GetAudio audioReq = new GetAudio(beltelorContext, nextMsg.getID(), nextMsg.getTimestamp());
		audioReq.setDelegate(this);
		audioReq.setReplyToContact(nextMsg.getSender());
		networkExecutor.submit(audioReq);
		if (LogUtils.canDebug()) {
			LogUtils.d("Scheduled message " + nextMsg.getID());
		}
	}

	/**
	 * Drains until poll returns null, so messages added by the fetch thread during draining are
	 * scheduled too.
	 */
	public void resumeDeferredDownloads() {
		while (true) {
			Message nextMsg = deferredMsgs.poll();
			if (nextMsg == null) {
				return;
			}
			downloadMessage(nextMsg);
		}
	}

	/** Returns true if there's someone bound to the service, i.e. an activity is in the foreground. */
	public boolean isActivityInForeground() {
		// The listener map has weak keys, so a listener that is garbage collected without
		// unregistering also drops out of this check.
		return !msgChangeListeners.isEmpty();
	}

	/**
	 * Called when an audio download succeeds; the message is marked downloaded and handed to the
	 * audio queue for playback.
	 */
	@Override
	public void onDownload(String messageID, Contact sender) {
		notifyMessageStateChanged(messageID, 1, null);
		beltelorContext.logVoiceMsgFetched();
		audioQueue.queueMessageWithID(messageID);
		if (sender != null) {
			// mark the sender that we are talking to to be opened on notification
			beltelorContext.setCurrentRecipient(sender);
		}
	}

	@Override
	public void onDownloadFailure(String messageID) {
		// State 4 also removes the message from savedStates, so it is not replayed by
		// requestNotificationRefresh.
		notifyMessageStateChanged(messageID, 4, null);
	}

	public class LocalBinder extends Binder {

		/**
		 * Returns the running service itself, typed as its interface.
		 */
		public BeltelorServiceInterface getService() {
			return BeltelorService.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyNotification();
		releaseWakeLock();
		// A second onDestroy only repeats notification and wake lock cleanup and returns before
		// touching disposed objects.
		if (shutdown) {
			LogUtils.w("Service onDestroy(): Already shutdown");
			return;
		}
		beltelorContext.getUserPreferences().unregisterOnSharedPreferenceChangeListener(userPrefsListener);
		userPrefsListener = null;
		unregisterReceiver(networkWatchReceiver);
		this.cancelPlayback();
		this.stopRecording();

		// The fetch thread is stopped, the pending tasks are dropped and cleanup is submitted
		// before the executor shuts down; no task can be submitted after shutdown().
		recycleGetMessagesThread(false);
		// Dropping queued tasks first means cleanup waits only for the task already running, not
		// for the backlog.
		opQueue.clear();
		cleanupMessagesInBackground();

		// shutdown lets the running task and the cleanup task finish but rejects later
		// submissions.
		networkExecutor.shutdown();

		LogUtils.d("Service onDestroy(): Finishing");
		shutdown = true;
		networkExecutor = null;
		audioQueue.dispose();
		audioRecorder.dispose();
		unregisterReceiver(refreshReceiver);
		System.gc();
		System.runFinalization();
	}

	private void cleanupMessagesInBackground() {
		networkExecutor.submit(new MessageCleanup(beltelorContext));
	}

	@Override
	public boolean cancelPlayback() {
		return audioQueue.cancelPlayback();
	}

	/**
	 * If the encoded audio file is missing, the message is loaded from the database and a download
	 * is scheduled; queueing is attempted either way and its result is returned.
	 */
	@Override
	public boolean playMessage(String messageID) {
		File msgFile = beltelorContext.getDatabasePersister().getEncodedAudioFile(messageID);
		if (!msgFile.exists()) {
			try {
				Message msg = beltelorContext.getDatabasePersister().fetchMessageByID(messageID);
				if (msg != null) {
					LogUtils.d("Downloading unfetched message");
					downloadMessage(msg);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return audioQueue.queueMessageWithID(messageID);
	}

	/**
	 * A different recipient than last time resets the recorder so audio meant for one contact is
	 * not sent to another; a null resolved ID keeps the current recording.
	 */
	@Override
	public boolean startRecording(Contact sender, Location loc) {
		String resolvedID = sender.getResolvedID();
		if (resolvedID != null && !resolvedID.equals(lastRecordingRecipientID)) {
			audioRecorder.resetRecording();
			lastRecordingRecipientID = resolvedID;
		}
		// Playback is paused while recording and resumed here on failure or later in
		// stopRecording.
		audioQueue.pause();
		if (audioRecorder.startRecording()) {
			SpeexRawEncodingInputStream rawEncodingStream = new SpeexRawEncodingInputStream(
					audioRecorder.rewoundStream(), audioRecorder.getSampleRate());
			SubmitMessage submitRequest = new SubmitMessage(beltelorContext, sender, rawEncodingStream,
					audioRecorder.getContentType(), loc);
			submitRequest.setDelegate(this);
			networkExecutor.submit(submitRequest);
			// This state is keyed by the recipient ID, not a message ID; onSubmit and
			// onSubmitFailure later clear it with state 5.
			notifyMessageStateChanged(resolvedID, 3, null);
			return true;
		} else {
			audioQueue.resume();
			return false;
		}
	}

	@Override
	public Audio startRecordingForTest() {
		// Always resets, unlike startRecording, and returns the encoded stream to the caller
		// instead of submitting it; null means recording did not start.
		audioRecorder.resetRecording();
		audioQueue.pause();
		if (audioRecorder.startRecording()) {
			String contentType = audioRecorder.getContentType();
			final Audio audio = new Audio(contentType, 0); // 0 because we're not returning a file.
			audio.audioStream = new RewindableInputStream(
					new SpeexRawEncodingInputStream(audioRecorder.rewoundStream(), audioRecorder.getSampleRate()));
			return audio;
		}
		return null;
	}

	@Override
	public boolean stopRecording() {
		// Playback resumes before the recorder stops, whether or not stopping succeeds.
		audioQueue.resume();
		return audioRecorder.stopRecording();
	}

	/**
	 * Called with true when the first listener registers and false when the last one leaves.
	 */
	public void setPlayOnReceive(boolean play) {
		LogUtils.i("Play on receive message: " + play);
		if (play) {
			audioQueue.resume();
			audioRecorder.open();
			// Deferred downloads are resumed before the fetch thread is checked, so earlier
			// messages are scheduled ahead of newly fetched ones.
			resumeDeferredDownloads();
			recycleGetMessagesThreadIfInactive();
			if (GetContacts.timeToFetch()) {
				networkExecutor.submit(new GetContacts(beltelorContext));
			}
		} else {
			audioQueue.pause();
			if (!audioRecorder.isRecording()) {
				// The recorder is released only when idle, so a recording in progress survives the
				// last listener leaving.
				audioRecorder.dispose(); // let go of it.
			}
			cleanupMessagesInBackground();
		}
	}

	private void checkForAdFree() {
	}

	@Override
	public void onAudioQueueCancel(String currentMessageID) {
		notifyMessageStateChanged(currentMessageID,
				4, null); // cancelled
	}

	@Override
	public void onAudioQueueEnd(String messageJustPlayed) {
		// Only a non-null ID is marked read, but listeners are told state 4 either way, and a null
		// ID is logged by notifyMessageStateChanged.
		if (messageJustPlayed != null) {
			beltelorContext.getDatabasePersister().markMessageRead(messageJustPlayed);
		}
		notifyMessageStateChanged(messageJustPlayed,
				4, null); // done playing
	}

	@Override
	public void onAudioQueueStart(String messageAboutToPlay) {
		// Incoming-message notifications are cleared as soon as playback begins.
		beltelorNotifier.clearNotifications();
		notifyMessageStateChanged(messageAboutToPlay, 2, null);
	}

	@Override
	public void registerOnMessageChangeStateListener(final OnMessageChangeStateListener newListener) {
		// The first listener to arrive, detected by the map being empty before the put, turns
		// playback and downloading on.
		boolean beforeZero = msgChangeListeners.isEmpty();
		// The listener is both key and value, so registering the same object twice keeps one
		// entry.
		msgChangeListeners.put(newListener, newListener);
		if (beforeZero) {
			setPlayOnReceive(true);
		}
		LogUtils.d("registerOnMessageChangeStateListener: " + newListener + " " + msgChangeListeners.size());
		if (msgChangeListeners.size() > 1) {
			LogUtils.actionLog("Ebkg-svc-lstnr-" + msgChangeListeners.size());
		}
		_inForeground = !msgChangeListeners.isEmpty();
	}

	@Override
	public void unregisterOnMessageChangeStateListener(final OnMessageChangeStateListener newListener) {
		// Removing the last listener turns playback off and may stop the whole service.
		msgChangeListeners.remove(newListener);
		if (msgChangeListeners.isEmpty()) {
			setPlayOnReceive(false);
		}
		LogUtils.d("unregisterOnMessageChangeStateListener: " + newListener + " " + msgChangeListeners.size());
		_inForeground = !msgChangeListeners.isEmpty();
		if (!_inForeground) {
			// no more listeners: stop the service unless the user wants the status icon kept
			boolean blockStoppage = beltelorContext.getUserPreferences().getBoolean("service.statusicon", false);
			// With the status icon preference set, the service keeps running with no listeners;
			// otherwise it stops itself.
			if (blockStoppage) {
				beltelorContext.setFirebaseUserProperty("status_icon", "true");
			} else {
				stopSelf();
				foregroundStarted = false;
			}
		}
	}

	public static boolean isInForeground() {
		return _inForeground;
	}

	/**
	 * Listeners run on the caller's thread while the map is locked, which iterating a synchronized
	 * map requires; states of 4 and above are forgotten and lower ones saved for later replay.
	 */
	private void notifyMessageStateChanged(String messageID, int newState, Message insertMsg) {
		synchronized (msgChangeListeners) {
			for (OnMessageChangeStateListener currentListener : msgChangeListeners.values()) {
				currentListener.messageStateChanged(messageID, newState, insertMsg);
			}
		}
		if (messageID != null) {
			if (newState >= 4) {
				savedStates.remove(messageID); // no need to retain this, it's unplayable.
			} else {
				savedStates.put(messageID, newState);
			}
		} else {
			LogUtils.actionLog("Enull-msgid");
		}
		if (LogUtils.canDebug()) {
			LogUtils.d("notifyMessageStateChanged(" + messageID + ", " + newState + ", " + insertMsg + ")");
		}
	}

	/**
	 * Replays each saved state to the current listeners; every call puts the same value back into
	 * savedStates.
	 */
	private void notifySavedStates() {
		Set<Entry<String, Integer>> states = savedStates.entrySet();
		for (Entry<String, Integer> currEntry : states) {
			notifyMessageStateChanged(currEntry.getKey(), currEntry.getValue(), null);
		}
	}

	@Override
	public void onSubmit(Message insertMsg) {
		// Keyed by the recipient ID, matching the state 3 entry set in startRecording, and state 5
		// removes that entry.
		notifyMessageStateChanged(insertMsg.getRecipient().getResolvedID(), 5, insertMsg);
	}

	@Override
	public void onSubmitFailure(String recipientID) {
		notifyMessageStateChanged(recipientID, 5, null);
	}

	/**
	 * Shared by recycleGetMessagesThread, the fetch loop's wait and GetMessagesThread.interrupt.
	 */
	public static Object getNetworkLock() {
		return networkLock;
	}

	@Override
	public void requestNotificationRefresh() {
		notifySavedStates();
	}

	@Override
	public void receivedPushToken(String token) {
		// A null token is ignored; a non-null one is queued for registration behind earlier tasks.
		if (token != null) {
			networkExecutor.submit(new RegisterToken(beltelorContext, token));
		}
	}

	private void registerPreferencesObserver() {
		userPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
			                                      String preferenceKey) {
				if (LogUtils.canDebug()) {
					LogUtils.d("User preferences changed in service: "
							+ preferenceKey);
				}
				// Only keys starting with sender trigger re-registration, and only when no
				// RegisterContact is already scheduled, so several changes do not stack tasks.
				if (preferenceKey != null && preferenceKey.startsWith("sender") && !RegisterContact.isScheduled()) {
					LogUtils.d("Reregistering contact");
					networkExecutor.submit(new RegisterContact(beltelorContext));
				}
			}

		};
		beltelorContext.getUserPreferences().registerOnSharedPreferenceChangeListener(userPrefsListener);
	}

	/**
	 * The wake lock is always taken, but the fetch thread is checked only when no listener is
	 * registered; otherwise the lock is held until its one-minute timeout or another release.
	 */
	public void forceSync() {
		acquireWakeLock();
		if (!isActivityInForeground()) {
			recycleGetMessagesThreadIfInactive();
		}
	}

	private void recycleGetMessagesThreadIfInactive() {
		try {
			// A thread counts as inactive if missing, finished or aborted; a live thread is left
			// alone and the wake lock is released right away.
			if (messageFetchThread == null || !messageFetchThread.isAlive() || messageFetchThread.aborted) {
				recycleGetMessagesThread(true);
			} else {
				releaseWakeLock();
			}
		} catch (NullPointerException e) {
			LogUtils.d("Recyling messages thread: " + e);
		}
	}

	/**
	 * Synchronized on the service and guarded by isHeld, so repeated calls do not stack
	 * acquisitions on the reference-counted lock.
	 */
	private synchronized void acquireWakeLock() {
		if (!mWakeLock.isHeld()) {
			LogUtils.d("Acquiring wake lock");
			mWakeLock.acquire(60000L /*1 minute*/);
		}
	}

	/**
	 * Checking isHeld first lets the fetch thread, recycling and onDestroy all call this without
	 * counting how often the lock was taken.
	 */
	private synchronized void releaseWakeLock() {
		if (mWakeLock.isHeld()) {
			LogUtils.d("Releasing wake lock");
			mWakeLock.release();
		}
	}

	@Override
	public void markMessagesDeleted(String[] messageIDs) {
		// Queued like any other network task, so it runs after earlier downloads and submissions.
		networkExecutor.submit(new MarkMessage(beltelorContext, messageIDs, "deleted"));
	}

	private boolean hasPushService() {
		return BelteLorFirebaseMessagingService.hasFirebase;
	}

	public boolean isRecording() {
		return audioRecorder.isRecording();
	}

	private static final String NOTIFICATION_CHANNEL_ID = "heytellservice1";

	/**
	 * Guarded by foregroundStarted so repeated starts do not recreate the channel or repost the
	 * notification.
	 */
	void createNotification() {
		if (foregroundStarted) {
			return;
		}
		beltelorContext.logFirebaseEvent("htservice_start");
		String channel = getString(R.string.app_service_name);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, channel, NotificationManager.IMPORTANCE_NONE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		String title = getString(R.string.service_foreground_started);
		Intent statusIntent = new Intent(this, PushToTalkActivity.class);
		boolean statusIcon = beltelorContext.getUserPreferences().getBoolean("service.statusicon", false);
		// The immutable flag is required for pending intents on recent Android versions; tapping
		// the notification opens PushToTalkActivity.
		PendingIntent pintent = PendingIntent.getActivity(this, 0, statusIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification noti = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setOngoing(true)
				.setSmallIcon(R.drawable.icon_status)
				.setContentTitle(title)
				.setPriority(statusIcon ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setContentIntent(pintent)
				.build();

		startForeground(3, noti);
		foregroundStarted = true;
	}

	void destroyNotification() {
		// Only logs and clears foregroundStarted, so a later createNotification posts the
		// notification again.
		beltelorContext.logFirebaseEvent("htservice_stop");
		foregroundStarted = false;
	}
}
