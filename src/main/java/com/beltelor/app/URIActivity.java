/*
 * Carries out the command named by the host of the launching URI, such as setting or wiping
 * account credentials, clearing preference stores, accepting an invitation code, opening an extras
 * product or setting the ads flag. Contact, join and user commands are forwarded to
 * PushToTalkActivity as new URIs. Most commands end by opening PushToTalkActivity and finishing
 * this activity. An unrecognised URI shows a toast, is logged, and also moves on to
 * PushToTalkActivity.
 */
package com.beltelor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.beltelor.R;
import com.beltelor.extras.ExtraProductActivity;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.BeltelorService;
import com.beltelor.service.InvitationResponse;
import com.beltelor.util.LogUtils;

import java.io.IOException;
import java.util.Random;

/**
 * Activity that carries out commands given as URIs, the command being the URI's host.
 */
public class URIActivity extends Activity {

  public void onStart() {
    super.onStart();
    Uri uri = getIntent().getData();
    // True means a command matched, not that it succeeded; login and resetuser return true before
    // the user answers their dialog.
    boolean handled = doCommand(uri);
    if (!handled) {
      Toast.makeText(this, R.string.alert_uri_invalid,Toast.LENGTH_LONG).show();
      Log.e("BelteLor", "Unrecognized URI: " +uri);
      gotoNextStep();
    }
  }

  // handle the commands
  private boolean doCommand(final Uri uri) {
    String firstPath = uri.getHost();

    LogUtils.event(this, "launch", firstPath, uri.getQuery() != null ? "querystring" : null, null);

    final BeltelorContext ht = new BeltelorContext(this);
    // Commands that take their argument from the path need one.
    boolean hasPath = uri.getPath() != null && uri.getPath().length() > 1;
    // login, resetuser, invite, extras and ads ignore case; contact, join, user, reset and clear
    // must match exactly.
    if ("login".equalsIgnoreCase(firstPath)) {
      ht.showConfirmation(R.string.alert_relogin_prompt, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE && uri.getUserInfo() != null) {
            // The user info must split into exactly two non-empty parts, as in "123:pw"; otherwise
            // nothing changes and gotoNextStep is not called.
            String[] parts = uri.getUserInfo().split(":");
            if (parts.length == 2) {
              String accnum = parts[0];
              String pw = parts[1];

              if (accnum.length() > 0 && pw.length() > 0) {
                try {
                  ht.setAccountCredentials(accnum, pw);
                  Toast.makeText(ht.getContext(), R.string.msg_account_reset, Toast.LENGTH_LONG).show();
                  gotoNextStep();
                } catch (Exception e) {
                  throw new RuntimeException(e);
                }
              }
            }
          }
        }
      });
      return true;
    }
    if ("resetuser".equalsIgnoreCase(firstPath)) {
      ht.showConfirmation(R.string.alert_relogin_prompt, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent serviceIntent = new Intent(ht.getContext(), BeltelorService.class);
            stopService(serviceIntent);
            try { Thread.sleep(3000L); } catch (InterruptedException ex) { /* do nothing */ }
            ht.destroyAccountCredentials();
            gotoNextStep();
          }
        }
      });
      return true;
    }
    else if ((("contact".equals(firstPath)) || ("join".equals(firstPath))) && hasPath) {
      // substring(1) strips the leading slash, so the path "/abc" forwards "abc".
      resolveContact(uri.getPath().substring(1));
      return true;
    } else if ("user".equals(firstPath) && hasPath) {
      resolveUserID(uri.getPath().substring(1));
      return true;
    } else if ("reset".equals(firstPath)) {
        // reset wipes both the cached and the user preferences, while clear below wipes only the
        // cached ones.
        ht.getCachedPreferences().edit().clear().commit();
        ht.getUserPreferences().edit().clear().commit();
        gotoNextStep();
        return true;
    } else if ("clear".equals(firstPath)) {
        ht.getCachedPreferences().edit().clear().commit();
        gotoNextStep();
        return true;
    } else if ("invite".equalsIgnoreCase(firstPath) && hasPath) {
      String invitecode = uri.getPath().substring(1);
      sendInvitationCode(invitecode);
      return true;
    } else if (uri.getQuery() != null && uri.getQuery().startsWith("ic=")) {
      String invitecode = uri.getQuery().substring(3);
      sendInvitationCode(invitecode);
      return true;
    } else if ("extras".equalsIgnoreCase(firstPath) && hasPath) {
      String product = uri.getPath().substring(1);

      Intent in = new Intent(this, ExtraProductActivity.class);
      // The product name travels as the intent's action.
      in.setAction(product);
      startActivity(in);
      finish();
      return true;
    } else if ("ads".equalsIgnoreCase(firstPath) && hasPath) {
      // parseBoolean gives true only for "true" in any case, so a value such as "yes" stores
      // false.
      boolean ads = Boolean.parseBoolean(uri.getPath().substring(1));
      ht.getUserPreferences().edit().putBoolean("ads.alwayson", ads).commit();
      gotoNextStep();
      return true;
    }

    return false;
  }

  @SuppressWarnings("unused")
  private void createRandomMessages(int numMessages) {
    Random random = new Random();
    BeltelorContext ht = new BeltelorContext(this.getBaseContext());
    for (int i=0; i<numMessages;i++) {
      Contact sender = new Contact("Alice " + i);
      sender.setResolvedID("alice" + i);
      Contact recipient = new Contact("You");
      recipient.setResolvedID(ht.getCurrentUserID());
      Message message = new Message(sender, recipient);
      message.setRecipientTrustLevel(Contact.TRUST_DEFAULT);
      message.setTimestamp(System.currentTimeMillis() - (random.nextInt(60*60*24*60) * 1000L));
      try {
        ht.getDatabasePersister().insertReceivedMessage(message);
      } catch (IOException ignored) {
        ignored.printStackTrace();
      }
    }
  }

   private void sendInvitationCode(String code) {
     // The angle brackets make leading or trailing spaces in the code visible in the log.
     if (LogUtils.canDebug()) LogUtils.d("Sending invite code: <" + code + ">");
     final BeltelorContext ht = new BeltelorContext(this);
     AsyncTask<String,Void,Boolean> task = new AsyncTask<String,Void,Boolean>() {
       private ProgressDialog dlg;

       @Override
       protected void onPreExecute() {
         dlg = ProgressDialog.show(URIActivity.this, "", URIActivity.this.getString(R.string.Accepting_Invitation));
       }

       @Override
       protected Boolean doInBackground(String ... params) {
         // Each code is redeemed in turn; a failure is reported and logged and the loop goes on,
         // and the result is always true.
         for (String code : params) {
           try {
             InvitationResponse response = new InvitationResponse(ht, code);
             response.execute();
           }
           catch (IOException ioe) {
             ht.handleException(null, R.string.msg_inviteresponse_fail);
             ht.eventLog("rsvp", "error", ioe + "");
           }
           catch (Exception e) {
             ht.handleException(e, R.string.msg_inviteresponse_fail);
             ht.eventLog("rsvp", "error", e + "");
           }
         }
         return true;
       }

       @Override
       protected void onPostExecute(Boolean result) {
         // Dismisses only a dialog still showing on an activity that is not finishing.
         if (dlg.isShowing() && !URIActivity.this.isFinishing()) {
           dlg.dismiss();
         }
         // Moves on whatever the outcome of the redemption.
         gotoNextStep();
       }
     };
     task.execute(code);
   }

  /**
   * Return to the PTT Activity.
   */
  private void gotoNextStep() {
    Intent intent = new Intent(this, PushToTalkActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Return to the PTT Activity, and begin a message for the resolved contact.
   */
  private void resolveContact(String enc) {
    Intent intent = new Intent(this, PushToTalkActivity.class);
    intent.setData(Uri.parse("beltelor://resolve/" + enc));
    startActivity(intent);
    finish();
  }

  private void resolveUserID(String enc) {
    Intent intent = new Intent(this, PushToTalkActivity.class);
    intent.setData(Uri.parse("beltelor://user/" + enc));
    startActivity(intent);
    finish();
  }

}
