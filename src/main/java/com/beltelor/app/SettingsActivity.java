/*
 * Builds the settings screen from one of two preference layouts chosen by API level, wires click
 * handlers for help pages, support email, the setup wizard, notification settings and account
 * deletion, and keeps preference summaries in step with stored values. A shared-preference
 * listener registered in onCreate and removed in onDestroy reacts to the privacy, name, phone and
 * email keys, refreshing labels and passing addresses to the context. The current identity's phone
 * numbers and emails are copied into preferences at startup and after a contact is picked, and
 * picking a contact restarts the activity so every summary is rebuilt. Account deletion needs
 * privacy level 4 and a confirmation, then replaces the identity with a placeholder contact and
 * re-registers.
 */
package com.beltelor.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.beltelor.Constants;
import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactAccessor;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

import java.util.Collection;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements Constants {

	/**
	 * Joins several phone numbers or emails into one stored string, which the listener later
	 * passes to updateAddresses unchanged.
	 */
	private static final String DELIMITER = ",";

	/**
	 * Request code that matches the contact picker result in onActivityResult to the launch in
	 * selectSenderIdentity.
	 */
	private static final int PICK_SENDER_REQUEST = 2;
	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	/**
	 * Created at the start of onCreate; every label, action and listener goes through it, so it
	 * must exist before any handler fires.
	 */
	private BeltelorContext ht;

	// Preference objects
	private ListPreference privacyLevelPref;
	private Preference userNamePref;
	private Preference infoVersionPref;
	private Preference categorySection;
	private Preference infoFAQPref;
	private Preference emailSupportPref;
	private Preference infoTipsPref;

	/**
	 * Kept as a field so onDestroy can unregister the same instance that was registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener userPrefsListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ht = new BeltelorContext(this);
		ht.screenViewed("profile");

		// Save the phone numbers and emails of the current user identity
		Contact me = ht.getUserIdentity(); 
		// Runs before the listener is registered, so writing these preferences here does not
		// trigger updateAddresses.
		updatePhoneAndEmailPrefs(me);

		// Choose the preferences layout by API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			addPreferencesFromResource(R.xml.preferences);
		} else {
			addPreferencesFromResource(R.xml.preferences_old);
		}

		// Update preference summary labels
		categorySection = findPreference("category.profile");
		privacyLevelPref = (ListPreference) findPreference("sender.privacy");
		userNamePref = findPreference("sender.name");

		// The literal 30 replaces the %d placeholder by plain text substitution, and the result is
		// then wrapped by the favorites exception string.
		findPreference("service.cleanup").setSummary(
				ht.formatString(R.string.____except_for_favorites_,
						getString(R.string.Unread_messages_older_than__d_days_will_be_expired).replace("%d", "30")));
		privacyLevelPref.setEntries(new String[] { 
				getString(R.string.ProfileView_111_segmentTitles_0_),
				getString(R.string.ProfileView_111_segmentTitles_1_),
				getString(R.string.ProfileView_111_segmentTitles_2_) });
		
		infoVersionPref = findPreference("info.version");

		// substring(1) drops the first character of the client version string before it is
		// appended to the app name.
		infoVersionPref.setTitle(getString(R.string.app_name) + " " + ht.getClientVersionString().substring(1));
		infoVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			int clicks = 0;
			public boolean onPreferenceClick(Preference preference)
			{
				clicks++;
				// Returning false lets the default preference click handling continue after the
				// counter is incremented.
				return false;
			}
		});

		infoFAQPref = findPreference("info.faq");
		infoFAQPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("https://voicechat.example/droidfaq"));
	        	startActivity(intent);
	        	return true;
			}
		});

		infoTipsPref = findPreference("info.tips");
		infoTipsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
	        	Intent intent = new Intent(SettingsActivity.this, TipsListActivity.class);
	        	startActivity(intent);
	        	return true;
			}
		});
		
		emailSupportPref = findPreference("email.support");
		// findPreference returns null when the loaded layout has no such key, so the handler is
		// attached only when the item exists.
		if (emailSupportPref != null) {
			emailSupportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The click result reports whether the email chooser could be started.
					return sendSupportEmail();
				}
			});
		}

		// From here on the field refers to the delete-account item rather than the support item.
		emailSupportPref = findPreference("delete.account");
		if (emailSupportPref != null) {
			emailSupportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					confirmDeleteAccount();
					return true;
				}
			});
		}

        // Unlike the null-checked items, this key must exist in both layouts, or this call throws.
        findPreference("sender.setup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				ht.actionLog("Uset-setupwizard");
		        
				Intent intent = new Intent(SettingsActivity.this, SetupWizardActivity.class);
				startActivity(intent);
				return true;
			}
		});
        
		final Preference ringtonePref = findPreference("ringtone.link");
		if (ringtonePref != null) {
			ringtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					// Opens the system notification settings page for this app's package.
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
					return true; 
				}
			});
		}
		
		// Update labels on screen
		updatePrivacyLabels();
		updateUserNameLabel();
		// The listener is registered after the first label updates, so those updates are made
		// directly and not through the listener.
		registerPreferencesObserver();
		
		// Need to setup the sender name?
		String senderName = ht.getUserPreferences().getString("sender.name", "").trim();
		// A stored name that is empty or only whitespace shows the setup alert.
		if (senderName.length() == 0)
			ht.showAlertWithID(R.string.alert_setup_begin_android);
	}
	
	public void onDestroy() {
		// Removes the listener registered in onCreate so later preference writes no longer call
		// into this activity.
		ht.getUserPreferences().unregisterOnSharedPreferenceChangeListener(userPrefsListener);
		super.onDestroy();
	}

	/**
	 * Update the text showing user setting for privacy level
	 */
	private void updatePrivacyLabels() {
		int privacyValue = ht.getUserPrivacyLevel();
		String privacyLabel = ht.getPrivacyLevelDescription(privacyValue);
		// Paragraph breaks in the description collapse to single spaces, so "A\n\nB" becomes "A B"
		// and the summary reads "Label: A B".
		String privacyDesc = ht.getPrivacyDescription(ht.getUserIdentity()).replace("\n\n", " ");
		privacyLevelPref.setSummary(privacyLabel + ": " + privacyDesc);
	}

	/**
	 * Update the sender name based on current user identity
	 */
	private void updateUserNameLabel() {
		// Get current user identity
		Contact me = ht.getUserIdentity();
		
		// Get the name, for identification
		String name = me != null ? me.getName() : null;
		// A name counts only if something is left after trimming, so "  " disables the screen just
		// as a missing identity does.
		boolean valid = name != null && name.trim().length() > 0;
		if (userNamePref != null) {
			if (valid) {
				String nameStateLabel = ht.formatString(R.string.ProfileView_name_as, name);
				userNamePref.setSummary(nameStateLabel);
			} else {
				userNamePref.setSummary(R.string.ProfileView_name_not);
			}
		}
		
		// Disable all items if no valid name is set
		getPreferenceScreen().setEnabled(valid);		
		// Re-enables the profile category after the whole screen has been set to match valid, so
		// that section can still be enabled when no name is set.
		categorySection.setEnabled(true);
	}
	
	private void registerPreferencesObserver() {
		// React to changes of the sender's privacy, name, phone # and email
		userPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if (key.equals("sender.privacy")) {
					updatePrivacyLabels();
					ht.actionLog("Uset-priv");
				} else if (key.equals("sender.name")) {
					updateUserNameLabel();
				} else if (key.equals("sender.address.phone")) {
					// The joined phone string goes to the context, and the name label is then
					// rebuilt from the identity the context returns.
					ht.updateAddresses("tel", sp.getString(key, ""));
					updateUserNameLabel();
				} else if (key.equals("sender.address.email")) {
					ht.updateAddresses("email", sp.getString(key, ""));
					updateUserNameLabel();
				}
			}
		};
		ht.getUserPreferences().registerOnSharedPreferenceChangeListener(userPrefsListener);
	}

	/**
	 * Restarts this activity with its own intent, so onCreate rebuilds every preference and
	 * summary from the new identity.
	 */
	private void refresh() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	private void updatePhoneAndEmailPrefs(Contact me) {
		if (me == null)
			return;
		
		// Phone numbers are normalized before joining but emails are joined as they are; for
		// example, two emails are stored as "a,b".
		Collection<String> phones = me.getAddressesWithPrefix("tel:", true);
		Collection<String> emails = me.getAddressesWithPrefix("email:", true);
		// commit writes synchronously. When the listener is registered, each changed key then
		// reaches updateAddresses.
		ht.getUserPreferences().edit().putString("sender.address.phone", StringUtils.join(Contact.formatNormalizedPhoneNumbers(phones), DELIMITER))
			.putString("sender.address.email", StringUtils.join(emails, DELIMITER)).commit();
	}
	
	private boolean sendSupportEmail() {
		String dataInfo = "";

		// The user ID is the only account data placed before the default message.
		dataInfo += "User ID: " + ht.getCurrentUserID() + "\n";
		
		// Create email intent
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@voicechat.example" });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request for WalkieApp " + ht.getClientVersionString() + " (" + 
				Build.VERSION.RELEASE + " " + Build.BRAND + " " + Build.MODEL + ")");
		String defaultMsg = "Please describe your problem or question below.\n";
		String msg = dataInfo + defaultMsg + "----------------------------\n\n";
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		// The message/rfc822 type targets email apps in the chooser.
		intent.setType("message/rfc822");
		try {
			startActivity(Intent.createChooser(intent, "Email support@voicechat.example"));
		} catch (ActivityNotFoundException ex) {
			// If no activity can take the chooser, the context reports the failure and the click
			// returns false.
			ht.handleException(ex, R.string.alert_invite_email_failed);
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	private void dumpPrefs(StringBuilder sb, Map<String, ?> prefsMap) {
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
			String name = entry.getKey();
			// Keys starting with "sender." or "_" are skipped; every other entry is appended as
			// one "key: value" line.
			if (name.startsWith("sender.") || name.startsWith("_"))
				continue;
			sb.append(entry.getKey());
			sb.append(": ");
			sb.append(entry.getValue());
			sb.append('\n');
		}
	}
	
	private void selectSenderIdentity() {
		// The chosen contact comes back through onActivityResult under PICK_SENDER_REQUEST.
		startActivityForResult(mContactAccessor.getPickContactIntent(), PICK_SENDER_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Other request codes, and picks that are not RESULT_OK, go to the superclass.
		if (requestCode == PICK_SENDER_REQUEST && resultCode == RESULT_OK) {
			// Query user's selected contact
			Contact contact = mContactAccessor.loadContact(getContentResolver(), data.getData());
			if (contact != null) {
				// The identity is set before its addresses are written, so the listener's label
				// refresh reads the new contact, and only then is the screen restarted.
				ht.setUserIdentity(contact);
				updatePhoneAndEmailPrefs(contact);
				refresh();
			} else {
				// Couldn't find a valid contact
				ht.showAlertWithID(R.string.alert_contact_notvalid);
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void confirmDeleteAccount() {
		// Users must first set the privacy level to 4
		if (ht.getUserPrivacyLevel() != 4) {
			// Deletion stops here unless the privacy level is exactly 4.
			ht.showAlertWithID(R.string.account_deletion_notrust);
			return;
		}
		
		ht.showConfirmation(R.string.account_deletion_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the positive button deletes the account; any other button just closes the
				// dialog.
				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					// Confirmed deletion: do it on the client side...
					setAccountDeleted();
				}
			}
		});
	}

	/**
	 * Set the account as deleted
	 */
	private void setAccountDeleted() {
		// Set privacy level to delete the account
		ht.setUserPrivacyLevel(4);
		// The placeholder contact replaces the identity, and any tel or email addresses it has
		// then overwrite the stored phone and email preferences.
		Contact deleted = new Contact("(*DELETED*)");
		ht.setUserIdentity(deleted);
		updatePhoneAndEmailPrefs(deleted);

		// Re-register the device so it registers the account as deleted
		ht.reregisterAndRefreshService();
		
		// Inform user account is marked for deletion
		ht.showAlertWithID(R.string.account_deletion_message);
	}
}
