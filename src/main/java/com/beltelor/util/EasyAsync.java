package com.beltelor.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Shows an optional progress dialog, runs run() off the UI thread, then reports through finish()
 * or error() on the UI thread.
 */
public abstract class EasyAsync extends AsyncTask<Object, Void, Void> {
	private Context context;
	private String message;
	private ProgressDialog dlg;
	private Exception exception;
	
	/**
	 * With this constructor context and message stay null, so no dialog is shown.
	 */
	public EasyAsync() {
		// do nothing, let caller start()
	}
	
	public EasyAsync(Context context, int messageResId) {
		this(context, context.getString(messageResId));
	}
	
	/**
	 * Creates an asynchronous task preceded by an optional ProgressDialog with the
	 * specified message
	 * @param context the context to show in
	 * @param message the message to show in the progress dialog, or null
	 */
	public EasyAsync(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void start() {
		execute();
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is shown only when both a context and a message are given.
		if (context != null && message != null)
			dlg = ProgressDialog.show(context, "", message);
		
		setup();
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			run();
		} catch (Exception e) {
			// The exception is kept and passed to error() on the UI thread, so a failure never
			// escapes the background thread.
			exception = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dlg != null)
			try {
				if (dlg.isShowing()) dlg.dismiss();
			} catch (Exception e) {
				Log.e("BelteLor", "could not dismiss() dialog", e);
			}

		if (exception != null) error(exception);
		else finish();
	}
	
	protected void setup() {
		// called in screen thread
	}

	/**
	 * Runs some code in a background thread
	 */
	abstract protected void run() throws Exception;

	/**
	 * Runs after run() completes successfully, in the Screen thread
	 */
	abstract protected void finish();

	/**
	 * Runs if a background thread generated an exception
	 * @param exception the exception thrown by run()
	 */
	abstract protected void error(Exception exception);
}
