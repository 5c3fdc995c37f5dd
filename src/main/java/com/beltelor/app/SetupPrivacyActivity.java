package com.beltelor.app;

/**
 * Shows the privacy policy in the same flow as the terms of service.
 */
public class SetupPrivacyActivity extends SetupTOSActivity {
	/**
	 * Same flow as the terms of service; only the screen name and page differ.
	 */
	@Override
	protected String getScreenName() {
		return "webview/privacy";
	}

	@Override
	protected String getUrl() {
		return "https://voicechat.example/privacy";
	}
}
