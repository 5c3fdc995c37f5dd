/*
 * Runs a multi-page setup wizard in a ViewFlipper that collects the user's name, phone numbers,
 * email addresses and privacy level, starting from the identity stored in BeltelorContext. Next
 * and Back move the flipper one page and then call setButtonStates, which syncs the step text,
 * button labels and enabled states with the page shown. The typed fields are copied into
 * currentContact on reaching the third page, on every backward move and on finishing. Privacy
 * radio changes are saved at once. Finishing stores currentContact as the user identity and opens
 * PushToTalkActivity.
 */
package com.beltelor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactAccessor;
import com.beltelor.net.BeltelorContext;
import com.beltelor.net.NetworkAccessNotifier;
import com.beltelor.util.StringUtils;

import java.util.Collection;

/**
 * The wizard for setting up the user
 */
public class SetupWizardActivity extends Activity {
  /**
   * The displayed child index is the current step, counted from 0, and the child count is the
   * number of steps; setButtonStates and goForward both rely on these two values.
   */
  private ViewFlipper flipper;
  private TextView stepText;
  private EditText nameEdit;
  private EditText emailEdit;
  private EditText phoneEdit;
  private View selectSenderButton;
  private TextView phonePreview;
  private Button nextButton;
  private Button backButton;

  private BeltelorContext ht;
  /**
   * Contact being edited: it starts as the stored identity and may be null, it is replaced by a
   * picked contact, and it is rebuilt from the fields by updateCurrentContact.
   */
  private Contact currentContact;
  /**
   * True while the user has not registered; it decides whether the last page stays and how the
   * system back key behaves.
   */
  private boolean firstTime;
  /**
   * Joins several addresses into one edit field, so two numbers appear as "a,b".
   */
  private static final String ADDRESS_DELIMITER = ",";

  /**
   * Request code that onActivityResult matches to recognise the contact picker's answer.
   */
  private static final int PICK_SENDER_REQUEST = 2;

  private NetworkAccessNotifier networkNotifier;
  private RadioGroup privacyLevelGroup;
  private TextView privacyLevelDesc;
  private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
  private TextView labelEnterName;
  private Button btnShowTerms;
  private Button btnShowPrivacy;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.ht = new BeltelorContext(this);
    this.currentContact = this.ht.getUserIdentity();
    this.networkNotifier = new NetworkAccessNotifier(ht);
    // Must be known before the layout is adjusted below, because page removal depends on it.
    this.firstTime = !ht.hasUserRegistered();

    setContentView(R.layout.setup_wizard);

    findViewById(R.id.wizardTop);

    backButton = (Button) findViewById(R.id.backButton);
    nextButton = (Button) findViewById(R.id.nextButton);
    flipper = (ViewFlipper) findViewById(R.id.setupWizardFlipper);
    this.stepText = (TextView) findViewById(R.id.wizardStepText);
    this.nameEdit = (EditText)findViewById(R.id.nameEdit);
    labelEnterName = (TextView)findViewById(R.id.labelEnterName);
    this.phoneEdit = (EditText)findViewById(R.id.phoneNumberEdit);
    this.phonePreview = (TextView)findViewById(R.id.phoneNumberPreview);
    this.emailEdit = (EditText)findViewById(R.id.emailEdit);
    this.selectSenderButton = findViewById(R.id.selectSenderButton);

    this.privacyLevelGroup = (RadioGroup)findViewById(R.id.privacyLevelRadioGroup);
    this.privacyLevelDesc = (TextView)findViewById(R.id.privacyLevelDescription);
    btnShowTerms = (Button)findViewById(R.id.btnShowTermsOfService);
    btnShowPrivacy = ((Button)findViewById(R.id.btnShowPrivacyPolicy));

    if (!firstTime) {
      // an already registered user skips the welcome and the last page
      View labelWelcome = findViewById(R.id.labelWelcome);
      if (labelWelcome != null) {
        labelWelcome.setVisibility(View.GONE);
      }
      // Dropping the last child lowers the child count by one, so setButtonStates shows Finish one
      // page earlier and the step text counts one page fewer.
      flipper.removeViewAt(flipper.getChildCount()-1);
    }

    // Runs after the page removal so the first step text uses the reduced page count.
    refreshViewsWithContact();

    nameEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean empty = StringUtils.isEmpty(s);
        // Same rule as setButtonStates: the first page allows Next with any name, while later
        // pages need a non-empty name.
        nextButton.setEnabled((flipper.getDisplayedChild()==0) || ((!empty)));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }


    });

    phoneEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The null base builds a throwaway contact used only for the preview; currentContact keeps
        // its numbers until updateCurrentContact runs.
        Contact c = ht.updateAddresses(null, "tel", s.toString());
        updatePhonePreview(c);
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        goBack();
      }

    });

    nextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        goForward();
      }

    });

    selectSenderButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectSenderIdentity();
      }

    });

    // The radio button is checked before the listener is attached, so the initial selection does
    // not write the privacy level back.
    privacyLevelGroup.check(getIdForPrivacy(ht.getUserPrivacyLevel()));
    this.updatePrivacyLabels();
    privacyLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Saved straight to the context, so it persists even if the wizard is never finished.
        ht.setUserPrivacyLevel(getPrivacyForId(checkedId));
        updatePrivacyLabels();
      }

    });

    btnShowTerms.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(SetupWizardActivity.this, SetupTOSActivity.class);
        startActivity(intent);
      }
    });

    btnShowPrivacy.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(SetupWizardActivity.this, SetupPrivacyActivity.class);
        startActivity(intent);
      }
    });

  }

  public void onStart() {
    super.onStart();
    // The child index counts from 0 and page names from 1, so the first page logs "setup/page1".
    int page = flipper.getDisplayedChild() + 1;
    ht.screenViewed("setup/page" + page);
  }

  private void updatePrivacyLabels() {
    // Uses currentContact, which goForward refreshes before calling this on the third page, so the
    // text reflects the typed addresses.
    privacyLevelDesc.setText(ht.getPrivacyDescription(currentContact));
  }

  private void refreshViewsWithContact() {
    String name = "";
    if (this.currentContact != null) {
      Collection<String> phoneNumbers = currentContact.getAddressesWithPrefix("tel:",true);
      Collection<String> emails = currentContact.getAddressesWithPrefix("email:",true);

      this.phoneEdit.setText(StringUtils.join(Contact.formatNormalizedPhoneNumbers(phoneNumbers), ADDRESS_DELIMITER));
      this.emailEdit.setText(StringUtils.join(emails, ADDRESS_DELIMITER));
      name = this.currentContact.getName();
      // With a null contact the address fields keep their text and only the name is cleared to "".
      updatePhonePreview(currentContact);
    }
    nameEdit.setText(name);
    setButtonStates();
    updatePrivacyLabels();
  }

  private void selectSenderIdentity() {
    Intent intent = mContactAccessor.getPickContactIntent();
    startActivityForResult(intent, PICK_SENDER_REQUEST);
  }

  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode==PICK_SENDER_REQUEST && resultCode==Activity.RESULT_OK) {
      // The picked contact replaces currentContact outright, and the refresh overwrites any
      // addresses and name typed so far.
      Contact picked = mContactAccessor.loadContact(getContentResolver(), data.getData());
      if (picked != null) {
        currentContact = picked;
        refreshViewsWithContact();
      }
      else {
        // An unreadable pick leaves currentContact and the fields as they were.
        ht.showAlertWithID(R.string.alert_contact_notvalid);
      }
    }

  }

  private void setButtonStates() {
    backButton.setEnabled(flipper.getDisplayedChild() > 0);
    // The last page shows Finish because goForward finishes there instead of advancing.
    nextButton.setText((flipper.getDisplayedChild() < (flipper.getChildCount()-1)) ? R.string.Next : R.string.Finish);
    nextButton.setEnabled((flipper.getDisplayedChild()==0) || (!StringUtils.isEmpty(nameEdit.getText().toString())));
    // For example, on the second of three pages this shows step 2 of 3.
    stepText.setText(ht.formatString(R.string.Step_a_of_n, (flipper.getDisplayedChild()+1), flipper.getChildCount()));
    this.labelEnterName.setText(R.string.wizard_1_3);
  }

  protected void goForward() {
    if (flipper.getDisplayedChild() < (flipper.getChildCount()-1)) {
      flipper.setInAnimation(this, R.anim.slide_in_right);
      flipper.setOutAnimation(this, R.anim.slide_out_left);

      int displayedNow = flipper.getDisplayedChild()+1;
      flipper.setDisplayedChild(displayedNow);

      // Index 2, the third page, is where name and addresses are folded into currentContact and
      // the privacy description is recomputed; index 1 needs nothing.
      switch (displayedNow) {
        case 1:
          break;
        case 2:
          updateCurrentContact();
          updatePrivacyLabels();
          break;
      }

      setButtonStates();
      ht.screenViewed("setup/page" + (displayedNow+1));
    }
    else {
      finishWizard();
    }
  }

  private void finishWizard() {
    // Reads the fields again so edits made after the last page change are saved with the identity.
    this.updateCurrentContact();
    ht.setUserIdentity(currentContact);
    Intent intent = new Intent(this, PushToTalkActivity.class);
    startActivity(intent);
    finish();
  }

  private void updateCurrentContact() {
    // Each update returns the contact it produced, so the email update is applied on top of the
    // phone update.
    currentContact = ht.updateAddresses(currentContact, "tel", this.phoneEdit.getText().toString());
    currentContact = ht.updateAddresses(currentContact, "email", this.emailEdit.getText().toString());
    currentContact.setName(this.nameEdit.getText().toString());
  }

  protected void goBack() {
    flipper.setInAnimation(this, android.R.anim.slide_in_left);
    flipper.setOutAnimation(this, android.R.anim.slide_out_right);
    // No lower bound is checked here; callers reach it only when the displayed child is above 0,
    // since the back button is disabled on page 0 and onBackPressed checks the index.
    flipper.setDisplayedChild(flipper.getDisplayedChild()-1);
    this.updateCurrentContact();

    setButtonStates();
    ht.screenViewed("setup/page" + (flipper.getDisplayedChild()+1));
  }

  @Override
  public void onBackPressed() {
    // A registered user leaves without setUserIdentity being called; a first-time user steps back
    // a page, and on the first page the key does nothing, so the wizard cannot be dismissed before
    // finishing.
    if (!this.firstTime) {
      finish();
    }
    else {
      if (flipper.getDisplayedChild() > 0) {
        goBack();
      }
    }
  }

  private void updatePhonePreview(Contact c) {
    // One formatted number per line, read from the given contact rather than from currentContact.
    String preview = StringUtils.join(Contact.formatNormalizedPhoneNumbers(c.getAddressesWithPrefix("tel:", true)), "\n");
    phonePreview.setText(preview + "\n");
  }

  /**
   * Stored level 3 selects Medium, 4 selects High and any other value selects Low.
   */
  private int getIdForPrivacy(int privacy) {
    switch (privacy) {
      case 3: return R.id.privacyLevelMedium;
      case 4: return R.id.privacyLevelHigh;
      default: return R.id.privacyLevelLow;
    }
  }

  /**
   * Inverse of getIdForPrivacy, but Low maps to 1, so a stored level of 2 shows as Low and is
   * written back as 1 if the selection changes.
   */
  protected int getPrivacyForId(int checkedId) {
    switch (checkedId) {
      case R.id.privacyLevelHigh: return 4;
      case R.id.privacyLevelMedium: return 3;
      default: return 1;
    }
  }
}
