package com.beltelor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.beltelor.R;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.CreateAccount;
import com.beltelor.util.LogUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display the Terms of Service.
 */
public class SetupTOSActivity extends Activity {

	private WebView webview;
	private BeltelorContext ht;
	private ProgressDialog dlg;
	private Button acceptButton;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		ht = new BeltelorContext(this);
		ht.screenViewed(getScreenName());
		
		// Set content
		setContentView(R.layout.setup_tos);

		// Disable Accept button until the page is loaded
		acceptButton = (Button) findViewById(R.id.setupTOSAgree);
		acceptButton.setEnabled(false);

		// Load Terms of service
		webview = (WebView) findViewById(R.id.setupTOSWebView);
		webview.getSettings().setJavaScriptEnabled(true);

		// Fetch and create HTTP request parameters
		String tosURL = getUrl();
		// Parameters are URL-encoded and appended as a query string, e.g.
		// cver=<version>&sessionID=<id>.
		String urlWithParams = tosURL + "?" + URLEncodedUtils.format(getToSNameValuePairs(), "utf8");

        // Load the TOS in the webview
		webview.loadUrl(urlWithParams);
		
		// Display loading dialog
		showLoadingDialog();

		// Show dialog until TOS has been loaded
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (dlg != null) {
					if (dlg.isShowing()) {
						dlg.dismiss();
						dlg = null;
					}
				}

				// Enable "Agree" button 
				acceptButton.setEnabled(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This older callback reports only main-frame load failures. The alert does not
				// close the loading dialog.
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Display error message
				ht.showAlertWithID(R.string.alert_tos_load_fail);
				ht.screenViewed("webview/failed");
			}

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Let the webview load links itself
		        return false;
		    }
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextStep();
			}
		});
	}

	private void showLoadingDialog() {
		// Create and show dialog
		dlg = ProgressDialog.show(this, "", getString(R.string.Loading));
	}

	@Override
	public void onStop() {
		super.onStop();
	    // Dismisses the dialog when the activity stops, so it does not outlive a finished or
	    // hidden activity. Setting it to null makes the later onPageFinished skip it.
	    if (dlg != null) {
			LogUtils.d("Dismiss loading dialog");
	        dlg.dismiss();
	        dlg = null;
	    }
	}

	/**
	 * Build the request parameters for the terms of service page.
	 */
	private List<? extends NameValuePair> getToSNameValuePairs() {
		String clientVer = ht.getClientVersionString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cver", clientVer));
		nameValuePairs.add(new BasicNameValuePair("sessionID", CreateAccount.getSessionID()));
		return nameValuePairs;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the WebView history first and leaves the activity only when no
		// earlier page remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			// Allow users to go back in webview
	        webview.goBack();
	        return true;
	    }
		// Return the default back button behavior
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Subclasses can override this and getUrl to show another page in the same flow.
	 */
	protected String getScreenName() {
		return "webview/tos";
	}

	protected String getUrl() {
		return "https://voicechat.example/tos";
	}

	private void gotoNextStep() {
		finish();
	}
}
