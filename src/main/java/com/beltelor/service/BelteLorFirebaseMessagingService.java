package com.beltelor.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

/**
 * Receives the push token and the pushes that announce new messages.
 */
public class BelteLorFirebaseMessagingService extends FirebaseMessagingService {
    /** True once push has issued a token; until then the service polls for messages. */
    public static boolean hasFirebase;

    @Override
    public void onNewToken(final String token) {
        // A static field lives only in this process, so a new process starts false until the next
        // token.
        hasFirebase = true;
        // Stored first, with commit, because binding with flags 0 does not start the service; a
        // stopped service registers the pending token at start.
        new BeltelorContext(this).getCachedPreferences().edit().putString("gtoken.pending", token).commit();
        // Hand the token to the service if it runs; otherwise it registers the pending one at start.
        bindService(new Intent(this, BeltelorService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((BeltelorService.LocalBinder) binder).getService().receivedPushToken(token);
                // Unbound right after the handover so that this connection does not keep the
                // service bound.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service syncs when started; it does not notify while push exists, so this does.
        ContextCompat.startForegroundService(this, new Intent(this, BeltelorService.class));
        // The push carries only the sender, which becomes the contact's name; the notification is
        // audible and shown in the status bar.
        Contact sender = new Contact(message.getData().get("sender"));
        new BeltelorNotifier(getApplicationContext()).sendIncomingNotifications(
                Collections.singletonList(new Message(sender, null)), true, true);
    }
}
