/*
 * Resolves a contact through the server's ResolveContact request and, when no single match comes
 * back, builds a dialog that lists the ambiguous matches or offers to invite the person by email
 * or text. resolve() runs first and stores its outcome in fields (resolved contact and trust
 * level, ambiguous result, expired flag, dialog flag), which callers read through the getters.
 * showDialog() calls createDialogMessage() before setting button visibility, because that call
 * fills inviteEmails and inviteTels. An invite button sets willInviteEmail or willInviteSMS and
 * starts sendInvitation(), whose request returns a link that inviteViaSMS or inviteViaEmail passes
 * to an app chooser.
 */
package com.beltelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.beltelor.R;
import com.beltelor.model.AmbiguousRecipientException;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Abstracts the functionality to contact-resolving
 * and can display a 'Recipient not found' dialog box
 * */
public class BeltelorContactResolver {

    private Contact resolvedContact;
    private AmbiguousRecipientException ambiguousResult;
    protected Activity context;
    protected Contact contactToResolve;

    private Location foundLocation;

    private boolean expired;
    private boolean _shouldShowDialog;
    private BeltelorContext ht;
    private boolean outOfRange;

    // multiple invite-options
    private Collection<String> inviteEmails;
    private Collection<String> inviteTels;
    private boolean canInvite;
    private boolean willInviteEmail;
    private boolean willInviteSMS;
    private int resolvedTrustLevel = Contact.TRUST_DEFAULT;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private Dialog dialog;

    private boolean locationConfirmed;
    private boolean locationDenied;

    /**
     * The context is cast to Activity, so the BeltelorContext must hold an Activity; the dialogs,
     * toasts and intents below all use it.
     */
    public BeltelorContactResolver(BeltelorContext ht, Contact contactToResolve) {
        this.ht = ht;
        this.contactToResolve = contactToResolve;
        context = (Activity)ht.getContext();

        ht.actionLog("Uinv");
    }


    /**
     * Outcomes by status: a 200 with a Contact sets resolvedContact and the trust level, a 200
     * with an ambiguity sets ambiguousResult and the dialog flag, 403 sets only the dialog flag,
     * 410 sets expired, and any other code only logs. It throws when a 200 body parses to neither
     * type.
     */
    public void resolve() throws Exception {
        ht.screenViewed("invite");

        boolean hasLocation = (foundLocation != null);
        LogUtils.d("Resolving contact with location = " + hasLocation);

        // list=1 and group=1 go on every request; the contact's name-value pairs are form-encoded
        // as UTF-8 and appended after them.
        String urlString = "ptt/ResolveContact?list=1&group=1&"
                + URLEncodedUtils.format(contactToResolve.getNameValuePairs(), "utf8");

        if (hasLocation) {
            // The location is added only when foundLocation is set; its toString form is encoded
            // with the platform default charset by this URLEncoder overload.
            urlString += "&location=" + URLEncoder.encode(foundLocation.toString());
        }

        HttpGet method = ht.doGetMethod(urlString);
        // Credentials are attached to the GET before it is executed, so they travel with this
        // request.
        ht.addSocialNetworkCredentials(contactToResolve, method);

        HttpResponse response = ht.executeMethod(method);
        int responseCode = ht.getStatusCode(response);

        switch (responseCode) {
            case 200:
                // we found someone, standard or ambiguous
                Object result = ht.parseXMLResult(response);
                // The parsed body decides the case: a single Contact or an
                // AmbiguousRecipientException carrying candidate matches.
                if (result instanceof Contact) {

                    try {
                        // A missing header throws on the [0] index and lands in the catch, so the
                        // trust level stays at its default instead of failing the whole
                        // resolve.
                        String trustLevel = response.getHeaders("X-Voxilate-TrustLevel")[0].getValue();
                        resolvedTrustLevel = Integer.parseInt(trustLevel);
                    } catch (Exception ex) {
                        LogUtils.w("Could not parse trust level", ex);
                    }

                    resolvedContact = (Contact) result;
                    ht.actionLog("Ufvc-resolve");
                } else if (result instanceof AmbiguousRecipientException) {
                    ambiguousResult = (AmbiguousRecipientException) result;
                    _shouldShowDialog = true;
                } else {
                    throw new Exception("Object not recognized: " + result);
                }
                break;

            case 403:
                // No match: nothing is stored, so getAmbiguousContacts() returns an empty list and
                // the dialog uses the No Users Found title and the not-registered message.
                _shouldShowDialog = true;
                break;

            case 410: // invite expired
                expired = true;
                ht.screenViewed("invite/notvalid");
                break;

            default:
                LogUtils.w("Resolver got status code " + responseCode);
                ht.screenViewed("invite/failed");
                break;
        }

    }

    public Contact getResolvedContact() {
        return resolvedContact;
    }

    /**
     * Never returns null: without an ambiguous result it returns an immutable empty list, so
     * callers can check size or index without a null test.
     */
    public List<ContactResolution> getAmbiguousContacts() {
        if (ambiguousResult != null) {
            return ambiguousResult.getContacts();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds one map per ambiguous match, keyed by the names the SimpleAdapter in showDialog binds
     * to nameView, detail and trustImage. The order follows getAmbiguousContacts(), so a tapped
     * row index maps back to the same ContactResolution.
     */
    private List<? extends Map<String, Object>> getAmbiguousContactsData() {
        List<ContactResolution> contactList = getAmbiguousContacts();
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        for (ContactResolution contact : contactList) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("name", StringUtils.stripEmojis(contact.getName()));
            item.put("detail", getDaysSinceString(contact.getLastCheckin()));
            int trustImageId = ht.getTrustLevelResId(contact.getResolvedID(), contact.getSenderTrustLevel(), false, contact.getExternalID());
            item.put("trustImage", trustImageId);
            listData.add(item);
        }
        return listData;
    }

    /**
     * Returns the seen-recently text when the check-in is under one day old, otherwise the medium
     * date inside the last-seen text. Example: a day is 86,400,000 ms; a check-in 3,600,000 ms ago
     * is below that and gives seen-recently, while one two days ago gives its formatted date. A
     * future time gives a negative diff and also counts as recent.
     */
    private String getDaysSinceString(final long time) {
        long now = System.currentTimeMillis();
        long diff = now - time;
        long day = 24 * 60 * 60 * 1000;
        if (diff < day) {
            return context.getString(R.string.Seen_recently);
        } else {
            String date = DateFormat.getMediumDateFormat(context).format(new Date(time));
            return StringUtils.formatFlexible(context.getString(R.string.Last_seen___), date);
        }
    }

    public Contact getContactToResolve() {
        return contactToResolve;
    }

    // creates and shows a dialog and returns it
    public Dialog showDialog() {
        // Must come first: createDialogMessage() sets inviteEmails and inviteTels, which the
        // visibility calls below read.
        String message = createDialogMessage();

        // Kept in a field so the click listeners, which run later, dismiss this same dialog.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.resolve_ambiguous);
        dialog.setTitle(getDialogTitle());

        TextView messageView = (TextView) dialog.findViewById(R.id.unresolvedMessage);
        messageView.setText(message);

        Button inviteEmailButton = (Button) dialog.findViewById(R.id.inviteEmailButton);
        inviteEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag tells the invitation task which channel to use once the server replies
                // with a link.
                willInviteEmail = true;
                dialog.dismiss();
                sendInvitation();
            }
        });

        Button inviteSMSButton = (Button) dialog.findViewById(R.id.inviteSMSButton);
        inviteSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                willInviteSMS = true;
                dialog.dismiss();
                sendInvitation();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ht.actionLog("Uinv-cancel");
            }
        });

        // Each invite button shows only if createDialogMessage found addresses of that kind and an
        // app that can handle them.
        inviteEmailButton.setVisibility(inviteEmails != null ? View.VISIBLE : View.GONE);
        inviteSMSButton.setVisibility(inviteTels != null ? View.VISIBLE : View.GONE);

        ListView lv = (ListView) dialog.findViewById(R.id.unresolvedContacts);
        // With candidates the list offers them for selection; with none the list is hidden and
        // only the invite options and Cancel remain.
        if (getAmbiguousContacts().size() > 0) {
            ht.actionLog("Uinv-list-show");
            lv.setAdapter(new SimpleAdapter(
                            context,
                            getAmbiguousContactsData(),
                            R.layout.cell_resolved,
                            new String[]{"name", "detail", "trustImage"},
                            new int[]{R.id.nameView, R.id.detail, R.id.trustImage}
                    )
            );
            lv.setClickable(true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                    LogUtils.d("Selected contact #" + index);
                    // The tapped index is the adapter position, which matches this list because
                    // the adapter data was built from it in the same order.
                    ContactResolution selectedContact = getAmbiguousContacts().get(index);
                    ht.setCurrentRecipient(selectedContact);
                    dialog.dismiss();
                    LogUtils.d("Contact resolved");

                    String toastMessage = StringUtils.formatFlexible(
                            context.getString(R.string.msg_recipient_resolved),
                            StringUtils.stripEmojis(selectedContact.getName()));

                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                    ht.actionLog("Uinv-list-sel");
                    ht.logFirebaseEvent("friend_found");
                }
            });
        } else {
            lv.setVisibility(View.GONE);
        }

        dialog.show();
        return dialog;
    }

    /**
     * Multiple Users Found when there are candidates, otherwise No Users Found, including after a
     * 403.
     */
    protected int getDialogTitle() {
        return getAmbiguousContacts().size() > 0
                ? R.string.Multiple_Users_Found
                : R.string.No_Users_Found;
    }

    /**
     * Builds the dialog text from a base sentence with the contact's name plus an addendum about
     * inviting. With candidates the base is the first multiple text; with an ambiguity that
     * carried none, the second; with no ambiguity, the not-registered text. As a side effect it
     * sets canInvite, inviteEmails and inviteTels for showDialog.
     */
    protected String createDialogMessage() {
        Collection<String> emails = contactToResolve.getAddressesWithPrefix("email:", true);
        Collection<String> numbers = contactToResolve.getAddressesWithPrefix("tel:", true);

        String key;
        if (ambiguousResult != null) {
            key = getAmbiguousContacts().size() > 0
                    ? context.getString(R.string.alert_resolve_multiple_1)
                    : context.getString(R.string.alert_resolve_multiple_2);
        } else {
            key = context.getString(R.string.alert_resolve_noreg);
        }

        String msg = StringUtils.formatFlexible(key, StringUtils.stripEmojis(contactToResolve.getName()));

        canInvite = false;

        // Email counts as an invite option only when the contact has an email address and some app
        // resolves a mail send intent.
        if (emails.size() > 0 && canSendEmail()) {
            canInvite = true;
            inviteEmails = emails;
        }

        String addendum;
        if (numbers.size() > 0 && canSendSMS()) {
            addendum = context.getString(R.string.alert_invite_sms);
            canInvite = true;
            inviteTels = numbers;
        } else {
            // The '%@' is removed by the strip step below, so with email as the only channel the
            // addendum ends up empty and the message ends with a trailing space.
            addendum = "%@";
        }

        // With no usable channel the addendum gives the reason: addresses but no mail app, numbers
        // but no SMS app, or no addresses at all.
        if (!canInvite) {
            if (emails.size() > 0) {
                addendum = context.getString(R.string.alert_invite_email);
            } else if (numbers.size() > 0) {
                addendum = context.getString(R.string.alert_invite_sms_none);
            } else {
                addendum = context.getString(R.string.alert_invite_none);
            }
        }

        // strip a leading %@ placeholder from 'addendum'
        addendum = addendum.startsWith("%@") ? addendum.substring(2) : addendum;

        msg = msg + " " + addendum;
        return msg;
    }

    /**
     * POSTs output=url to getInviteRequestUrl() on a background thread while a progress dialog
     * shows, then acts on the status on the main thread. responseCode belongs to the task:
     * doInBackground writes it and onPostExecute reads it. A 200 carries a link the app sends
     * itself, 201 means the server sent the invite, 400 and 410 show specific alerts, and anything
     * else, including 0 after a failed request, shows a generic failure.
     */
    protected void sendInvitation() {

        AsyncTask<Object, Void, String> invitationTask = new AsyncTask<Object, Void, String>() {
            ProgressDialog dlg;
            int responseCode;

            @Override
            protected void onPreExecute() {
                // Shown before the background work starts and dismissed first in onPostExecute on
                // every path.
                dlg = ProgressDialog.show(context, "",
                        context.getString(R.string.msg_sending_invitation));
            }

            @Override
            protected String doInBackground(Object... arg0) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("output", "url"));
                String urlString = getInviteRequestUrl();
                HttpResponse response;

                try {
                    // IOException is only logged while other exceptions go to handleException;
                    // both return null with responseCode still 0, so the completion step shows the
                    // generic failure.
                    response = ht.doPost(urlString, nvps);
                } catch (IOException e) {
                    LogUtils.w(e);
                    return null;
                } catch (Exception e) {
                    ht.handleException(e);
                    return null;
                }

                responseCode = ht.getStatusCode(response);

                // Codes such as 201, 400 or 410 return without reading the body; only a 200
                // carries a link.
                if (responseCode != 200) {
                    return null;
                }

                String url = null;
                try {
                    url = readStringFromResponse(response);
                } catch (Exception ex) {
                    ht.handleException(ex);
                }
                // Only a link that was read is sent; without one the invitation failed.
                if (url == null) {
                    responseCode = 0;
                }

                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                dlg.dismiss();

                switch (responseCode) {
                    case 200:
                        // SMS is checked first, so it wins if both flags are set.
                        if (willInviteSMS) {
                            inviteViaSMS(url);
                        } else if (willInviteEmail) {
                            inviteViaEmail(url);
                        } else {
                            throw new RuntimeException();
                        }
                        break;
                    case 201:
                        showInviteSentAlert();
                        ht.screenViewed("invite/sent");
                        ht.logFirebaseEvent("invite_sent");
                        break;
                    case 400:
                        ht.showAlertWithID(R.string.alert_invite_notvalid);
                        ht.screenViewed("invite/notvalid");
                        break;
                    case 410:
                        ht.showAlertWithID(R.string.alert_invite_alreadysent);
                        ht.screenViewed("invite/alreadysent");
                        break;
                    default:
                        ht.showAlertWithID(R.string.alert_invite_failed);
                        ht.screenViewed("invite/failed");
                }
            }
        };

        invitationTask.execute();

    }

    /**
     * Copies inviteTels into an array, converts each normalized number back to its original form,
     * and lets the user pick one; the chosen number and the link go to inviteViaSMSIntent. The
     * listener reads the converted array by the tapped index.
     */
    protected void inviteViaSMS(String url) {
        ht.screenViewed("invite/sms");
        final String inviteUrl = url;
        int count = inviteTels.size();
        final String phoneNumbers[] = new String[count];
        inviteTels.toArray(phoneNumbers);

        for (int pos = 0; pos < count; pos++) {
            phoneNumbers[pos] = Contact.getOriginalPhoneNumberFromNormalized(phoneNumbers[pos]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.which_phone_number);
        builder.setItems(phoneNumbers,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        String phoneNumber = phoneNumbers[index];
                        inviteViaSMSIntent(inviteUrl, phoneNumber);
                    }
                }
        );
        builder.create().show();

    }

    private void inviteViaSMSIntent(String inviteUrl, String phoneNumber) {

        // ACTION_SENDTO with an smsto: URI targets messaging apps, and sms_body is the extra they
        // read for the prefilled text.
        Intent shareIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + phoneNumber));
        shareIntent.putExtra("sms_body", getSMSBodyForInviteUrl(inviteUrl));

        try {
            String chooserTitle = context.getString(R.string.Invite_Via_Text_Message);
            // The invite_sent event is logged only if startActivity returns; when no app matches,
            // the SMS failure string is shown instead.
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
            ht.logFirebaseEvent("invite_sent");
        } catch (ActivityNotFoundException ex) {
            ht.handleException(ex, R.string.alert_invite_sms_failed);
        }
    }

    protected String getSMSBodyForInviteUrl(String url) {
        // Fills the link into the SMS template and appends " ..." after it.
        return StringUtils.formatFlexible(context.getString(R.string.invite_sms_body), url) + " ...";
    }

    /**
     * Unlike SMS, every collected address goes into one ACTION_SEND. The message/rfc822 type
     * limits the chooser to mail apps and matches the type canSendEmail probes with.
     */
    protected void inviteViaEmail(String url) {
        ht.screenViewed("invite/email");
        String subject = getEmailSubject();
        String body = getEmailBodyForInviteUrl(url);

        if (LogUtils.canDebug()) {
            // Only built when debug logging is on, since it contains the subject, body and
            // addresses.
            LogUtils.d(subject + " - " + body + " - " + inviteEmails);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String emails[] = new String[inviteEmails.size()];
        inviteEmails.toArray(emails);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        shareIntent.setType("message/rfc822");

        try {
            String chooserTitle = context.getString(R.string.Invite_Via_Email);
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
            ht.actionLog("Uinv-email");
            ht.logFirebaseEvent("invite_sent");
        } catch (ActivityNotFoundException ex) {
            ht.handleException(ex, R.string.alert_invite_email_failed);
            ht.actionLog("Uinv-email-fail");
        }
    }

    protected String getInviteRequestUrl() {
        return "ptt/InviteRequest";
    }

    protected String getEmailBodyForInviteUrl(String url) {
        // The template receives two values in order: a fixed download address, then the invite
        // link.
        return StringUtils.formatFlexible(context.getString(R.string.invite_email_body), "https://app-download.example/dl", url);
    }

    protected String getEmailSubject() {
        return context.getString(R.string.invite_email_subject);
    }

    private boolean canSendEmail() {
        // Probes with a message of the same type inviteViaEmail sends; true when at least one
        // activity resolves it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"foo@bar.com"});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "test");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "test");
        shareIntent.setType("message/rfc822");
        return shareIntent.resolveActivity(context.getPackageManager()) != null;
    }

    private boolean canSendSMSIntent() {
        // Resolution depends on the action and the smsto scheme, which match what
        // inviteViaSMSIntent sends.
        Intent shareIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:5555551212"));
        return shareIntent.resolveActivity(context.getPackageManager()) != null;
    }

    private boolean canSendSMS() {
        return canSendSMSIntent();
    }

    private void showInviteSentAlert() {
        ht.showBackgroundToastWithID(R.string.alert_invite_sent_no_alert);
    }

    /**
     * Returns only the first line of the body, which the invite request uses for the link, or null
     * if the body is empty. The default charset is used, and closing the reader in finally also
     * closes the entity stream.
     */
    private static String readStringFromResponse(HttpResponse response) throws IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            return reader.readLine();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public boolean isExpired() {
        return expired;
    }


    public boolean isOutOfRange() {
        return outOfRange;
    }


    /**
     * Set by a 200 with an ambiguous result or by a 403.
     */
    public boolean shouldShowDialog() {
        return _shouldShowDialog;
    }

    /**
     * Contact.TRUST_DEFAULT unless the trust-level header was present and parsed as an integer.
     */
    public int getResolvedContactTrustLevel() {
        return resolvedTrustLevel;
    }
}
