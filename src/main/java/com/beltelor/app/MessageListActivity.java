/*
 * Shows a list of messages from the database persister: the favourite messages when the intent's
 * EXTRA_FAVORITE is true, otherwise the recent messages of the current recipient. The screen binds
 * to BeltelorService and registers itself as a message-state listener only once the connection
 * arrives. Until then, and after a disconnect, service is null, and every use checks for that. A
 * tap plays a message, and the context menu toggles its favourite flag or deletes it, then
 * requeries the adapter. State changes from the service are posted to the UI thread and passed on
 * to the adapter.
 */
package com.beltelor.app;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beltelor.R;
import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.BeltelorService;
import com.beltelor.service.BeltelorServiceInterface;

/**
 * The messages of the current recipient, or the favourite messages: a tap plays one, and a long
 * press marks it favourite or deletes it.
 */
public class MessageListActivity extends ListActivity implements BeltelorServiceInterface.OnMessageChangeStateListener {
	/**
	 * Intent extra read in onCreate; when it is absent the value is false, so the recent messages
	 * are shown.
	 */
	static final String EXTRA_FAVORITE = "com.beltelor.favorite";
	private static final int MENU_FAVORITE = 1;
	private static final int MENU_DELETE = 2;

	private BeltelorContext ht;
	private BeltelorServiceInterface service;
	private MessageCursorAdapter adapter;

	/**
	 * Sets and clears the service field; the listener is registered only here, which is why
	 * onDestroy unregisters only when service is non-null.
	 */
	private final ServiceConnection svcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((BeltelorService.LocalBinder) binder).getService();
			service.registerOnMessageChangeStateListener(MessageListActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ht = new BeltelorContext(this);
		BeltelorDatabasePersister dbp = ht.getDatabasePersister();
		Cursor cursor = getIntent().getBooleanExtra(EXTRA_FAVORITE, false) ? dbp.queryFavoriteMessages()
				: dbp.queryRecentMessagesForUserID(ht.getCurrentRecipientID());
		adapter = new MessageCursorAdapter(ht, cursor, false);
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		bindService(new Intent(this, BeltelorService.class), svcConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// If the service never connected there is no listener to remove, but unbindService still
		// runs because onCreate always called bindService.
		if (service != null) {
			service.unregisterOnMessageChangeStateListener(this);
		}
		unbindService(svcConn);
		// The cursor opened in onCreate belongs to this screen and is closed here.
		adapter.getCursor().close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (service != null) {
			// Stops whatever is playing before the tapped message starts; the row ID is turned
			// into a message ID first. A tap before the service connects does nothing.
			service.cancelPlayback();
			service.playMessage(ht.getDatabasePersister().fetchMessageIDByRowID(id));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_FAVORITE, 0, R.string.Favorite);
		menu.add(0, MENU_DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String messageID = ht.getDatabasePersister().fetchMessageIDByRowID(info.id);
		switch (item.getItemId()) {
			case MENU_FAVORITE:
				// Reads the favourite column of the pressed row and writes the opposite value: a
				// stored 1 writes 0, and a stored 0 writes 1.
				Cursor c = (Cursor) adapter.getItem(info.position);
				boolean favorite = c.getInt(c.getColumnIndex("favorite")) > 0;
				ht.getDatabasePersister().setMessageFavorite(messageID, favorite ? 0 : 1);
				break;
			case MENU_DELETE:
				// The local delete always happens; the service is told of it only when it is
				// connected.
				ht.getDatabasePersister().deleteMessageByID(messageID);
				if (service != null) {
					service.markMessagesDeleted(new String[] { messageID });
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Both handled items reach this requery so the list shows the change; unknown items have
		// already returned through super.
		adapter.requeryCursor();
		return true;
	}

	@Override
	public void messageStateChanged(final String msgID, final int state, final Message message) {
		// The listener can be called off the UI thread, so the adapter is touched only in this
		// runnable. Of the states, 3 (recording) and 5 (submitted) are ignored here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (state) {
					case 0:
						adapter.requeryCursor();
						break;
					case 1:
						adapter.messageFetched(msgID, null);
						break;
					case 2:
						adapter.messagePlaying(msgID, null);
						break;
					case 4:
						adapter.messageStopped();
						break;
					default:
						break;
				}
			}
		});
	}
}
