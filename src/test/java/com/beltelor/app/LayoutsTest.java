/*
 * Inflates each of the app's layout resources under Robolectric and checks that every view id the
 * screens look up is present with the expected widget type. The inflate helper builds a detached
 * view tree. The has helper then checks each id in turn and puts the resource entry name into the
 * failure message. A single test walks all the layouts in sequence, so the first missing or
 * mistyped id stops it and hides any later ones.
 */
package com.beltelor.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.webkit.WebView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.beltelor.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Wrapping the application in the app theme lets theme attributes referenced by the layouts
     * resolve while they are inflated.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // A null root leaves the inflated tree detached, and the returned view is the layout's own
        // top view, so callers may test that view's type directly.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    /**
     * isInstance is false for null, so a missing id fails the same way as a wrong type. For
     * example, a talkButton that is absent or is not a Button fails with the message "talkButton
     * is a Button".
     */
    private static void has(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            assertTrue(root.getResources().getResourceEntryName(id) + " is a " + type.getSimpleName(), type.isInstance(v));
        }
    }

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() {
        View main = inflate(R.layout.main);
        has(main, AdFlipper.class, R.id.adBanner);
        has(main, TextView.class, R.id.tipTextView, R.id.recipientName);
        has(main, AdView.class, R.id.adView);
        has(main, BeltelorMapView.class, R.id.mapView);
        has(main, ListView.class, R.id.conversationList);
        has(main, ImageView.class, R.id.recipientIsGroupIcon);
        // With View.class any widget passes, so these ids are only required to exist.
        has(main, View.class, R.id.mapButton, R.id.actionButton);
        has(main, Button.class, R.id.talkButton);
        has(main, ToggleImageButton.class, R.id.replayButton, R.id.speakerButton, R.id.voiceChangerButton);
        ViewFlipper flipper = main.findViewById(R.id.mainViewFlipper);
        // Child order matters: index 0 must be the conversation list and index 1 the map.
        // PushToTalkActivityTest expects displayed child 1 after the map button is pressed.
        assertTrue(flipper.getChildAt(0) instanceof ListView && flipper.getChildAt(1) instanceof BeltelorMapView);

        View cell = inflate(R.layout.cell_message);
        has(cell, TextView.class, R.id.nameView, R.id.detail);
        has(cell, ImageView.class, R.id.trustImage, R.id.locationBadge, R.id.outgoingBadge);
        has(cell, View.class, R.id.disclosureView);
        // Exactly four icon pages are required, so adding or removing a child of iconFlipper fails
        // here.
        assertTrue(((ViewFlipper) cell.findViewById(R.id.iconFlipper)).getChildCount() == 4);

        View friend = inflate(R.layout.cell_friend);
        has(friend, TextView.class, R.id.nameView, R.id.header_uninvited, R.id.detail);
        has(friend, ImageView.class, R.id.trustImage);
        View friend2 = inflate(R.layout.cell_friend2);
        has(friend2, TextView.class, R.id.name, R.id.detail);
        has(friend2, ImageView.class, R.id.trustImage);
        View header = inflate(R.layout.header_friends);
        has(header, EditText.class, R.id.editSearchFriends);
        has(header, ImageButton.class, R.id.inviteContactsButton);
        has(header, TextView.class, R.id.helpLoadingFriends, R.id.searchHint, R.id.searchByEmail, R.id.searchByPhone);
        has(header, View.class, R.id.helpSearch, R.id.inviteFriendsHelp);
        // The tab host must carry the framework id android.R.id.tabhost rather than an app id.
        has(inflate(R.layout.friends), TabHost.class, android.R.id.tabhost);
        // The root of cell_tip must itself be a TextView, not a container that holds one.
        assertTrue(inflate(R.layout.cell_tip) instanceof TextView);

        View wizard = inflate(R.layout.setup_wizard);
        has(wizard, Button.class, R.id.backButton, R.id.nextButton, R.id.btnShowTermsOfService, R.id.btnShowPrivacyPolicy);
        has(wizard, EditText.class, R.id.nameEdit, R.id.phoneNumberEdit, R.id.emailEdit);
        has(wizard, TextView.class, R.id.wizardStepText, R.id.labelEnterName, R.id.phoneNumberPreview, R.id.privacyLevelDescription);
        has(wizard, RadioGroup.class, R.id.privacyLevelRadioGroup);
        has(wizard, RadioButton.class, R.id.privacyLevelLow, R.id.privacyLevelMedium, R.id.privacyLevelHigh);
        has(wizard, View.class, R.id.wizardTop, R.id.selectSenderButton, R.id.labelWelcome);
        // Only a lower bound is checked here; the wizard test steps through at least three pages.
        assertTrue(((ViewFlipper) wizard.findViewById(R.id.setupWizardFlipper)).getChildCount() >= 3);
        View tos = inflate(R.layout.setup_tos);
        has(tos, Button.class, R.id.setupTOSAgree);
        has(tos, WebView.class, R.id.setupTOSWebView);

        View resolve = inflate(R.layout.resolve_ambiguous);
        has(resolve, TextView.class, R.id.unresolvedMessage);
        has(resolve, Button.class, R.id.inviteEmailButton, R.id.inviteSMSButton, R.id.cancelButton);
        has(resolve, ListView.class, R.id.unresolvedContacts);
        View resolved = inflate(R.layout.cell_resolved);
        has(resolved, TextView.class, R.id.nameView, R.id.detail);
        has(resolved, ImageView.class, R.id.trustImage);

        View extra = inflate(R.layout.extra_detail);
        has(extra, ImageView.class, R.id.extraScreenShot);
        has(extra, TextView.class, R.id.extraDetailText);
        has(extra, Button.class, R.id.extraBuyButton);
        View group = inflate(R.layout.group_details);
        has(group, RadioGroup.class, R.id.groupTypeRadioGroup);
        has(group, RadioButton.class, R.id.groupTypeShared, R.id.groupTypePrivate);
        has(group, TextView.class, R.id.groupDescription);
        has(group, EditText.class, R.id.groupName);
        has(group, Button.class, R.id.groupSelectButton);
        // The multiple choice mode must be declared in the group_details layout on the framework
        // list id, since nothing else sets it before this check.
        assertTrue(((ListView) group.findViewById(android.R.id.list)).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
        // The member cell's root must be a CheckedTextView so that rows can show their checked
        // state in the multiple-choice list above.
        assertTrue(inflate(R.layout.cell_groupmember) instanceof CheckedTextView);
        View requests = inflate(R.layout.apprequests_dialog);
        has(requests, ListView.class, R.id.listViewAppRequests);
        has(requests, Button.class, R.id.btnAcceptInvites);
        View request = inflate(R.layout.cell_apprequest);
        has(request, TextView.class, R.id.name);
        has(request, ImageView.class, R.id.trustImage);
        has(request, CheckBox.class, R.id.checkAcceptInvite);
    }
}
