/*
 * Shows app requests that were stored as a Base64-encoded serialized list under the cached
 * preference app.requests, lets the user tick which to accept, then accepts the ticked ones and
 * deletes every request. onCreate removes the stored entry before decoding so the same requests
 * are not handled twice, and finishes at once if nothing decodes. selectedAppRequests starts with
 * every request and changes through each row's checkbox; the accept task sends the partial IDs of
 * the selected ones through InvitationResponse and then calls delete on every request, even if
 * accepting fails.
 */
package com.beltelor.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.InvitationResponse;
import com.beltelor.util.EasyAsync;
import com.beltelor.util.StringUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SocialAppRequestsActivity extends Activity {
	private ListView listView;
	private BeltelorContext ht;
	private List<SocialNetworkAppRequest> allAppRequests;
	/**
	 * Requests are matched by object identity, since the shown base class does not override
	 * equals; that works because rows hold the same objects.
	 */
	private Set<SocialNetworkAppRequest> selectedAppRequests = new HashSet<SocialNetworkAppRequest>();
	private AppRequestAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ht = new BeltelorContext(this);
		setContentView(R.layout.apprequests_dialog);
		
        String resultAppRequestsStr = ht.getCachedPreferences().getString("app.requests", null);
        // Load the previously serialized app requests
        if(resultAppRequestsStr != null && resultAppRequestsStr.length() > 0) {
        	// Cached app requests get cleared from cache to avoid double handling of them
            ht.getCachedPreferences().edit().remove("app.requests").commit();
            // With a try-catch block in case something is inconsistent with the serialized objects
        	try {
		        // Convert String back to serialized form
        		@SuppressWarnings("unchecked")
				List<SocialNetworkAppRequest> appRequests = (List<SocialNetworkAppRequest>) StringUtils.deserializeObject(new Base64Encoder().decode(resultAppRequestsStr));
	        		// A null or empty list falls through to finish().
	        		if(appRequests != null && appRequests.size() > 0) {
	        			showAppRequests(appRequests);
	        			return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("BelteLor", "Could not parse app requests");
			}
        }
		Log.w("BelteLor", "No app requests; finish()");
		finish();
	}

	public void showAppRequests(List<SocialNetworkAppRequest> appRequests) {
		Log.i("BelteLor", "Showing dialog for "+appRequests.size()+" app requests");
		// Every request starts selected, matching the checkboxes drawn by the adapter.
		selectedAppRequests.clear();
		selectedAppRequests.addAll(appRequests);
		allAppRequests = appRequests;
		// list of invitations
		listView = (ListView) findViewById(R.id.listViewAppRequests);
		// accept button
		final Button btnAccept = (Button) findViewById(R.id.btnAcceptInvites);
		listAdapter = new AppRequestAdapter(
				this,
				R.layout.cell_apprequest,
				R.id.name,
				appRequests,
				btnAccept);
		listView.setAdapter(listAdapter);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptSelectedInvitations();
			}
		});
	}
	
	protected void acceptSelectedInvitations() {
		new EasyAsync(this, R.string.Accepting_Invitation) {
			private InvitationResponse invitationResponse;

			@Override
			protected void run() throws Exception {
				Log.i("BelteLor", "Accepting "+selectedAppRequests.size()+" invitations");
				try {
					// finally makes deleteAll run even when accepting throws; the exception still
					// reaches error().
					acceptAllSelected();
				} finally {
					deleteAll();
				}
			}
			
			private void deleteAll() {
				// Deletes every shown request, not only the selected ones, so unticked requests
				// are removed too.
				for(SocialNetworkAppRequest appRequest : allAppRequests) {
					appRequest.delete(SocialAppRequestsActivity.this);
				}
			}

			protected void acceptAllSelected() throws Exception {
				// With nothing selected no InvitationResponse is sent and only the deletion runs;
				// the button reads Continue in that case.
				if(! selectedAppRequests.isEmpty()) {
					List<String> ids = new ArrayList<String>();
					for(SocialNetworkAppRequest req : selectedAppRequests) {
						// The partial ID is the part before any underscore, so 123_456 yields 123.
						ids.add(req.getPartialAppRequestID());
					}
					invitationResponse = new InvitationResponse(ht, ids);
					invitationResponse.execute();
				}
			}
			
			@Override
			protected void finish() {
				SocialAppRequestsActivity.this.finish();
			}

			@Override
			protected void error(Exception e) {
				ht.handleException(e);
				SocialAppRequestsActivity.this.finish();
			}
		}.start();
		
	}

	class AppRequestAdapter extends ArrayAdapter<SocialNetworkAppRequest> {
		private Button btnAccept;

		public AppRequestAdapter(Context context, int resource, int textViewRid, List<SocialNetworkAppRequest> appRequests, Button btnAccept) {
			super(context, resource, textViewRid, appRequests);
			this.btnAccept = btnAccept;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView imageView = (ImageView) view.findViewById(R.id.trustImage);
			
			SocialNetworkAppRequest request = getItem(position);
			// Every sender gets the medium trust icon, looked up by its external address.
			imageView.setImageResource(ht.getTrustLevelResId(null, Contact.TRUST_MED, false, request.getSenderExternalID()));

			CheckBox check = (CheckBox) view.findViewById(R.id.checkAcceptInvite);
			// The listener is set on each getView because recycled views keep the checkbox;
			// position refers to the current row. It is replaced before the box is set, so the
			// old row's listener does not see this row's state.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SocialNetworkAppRequest request = getItem(position);
					if(isChecked) selectedAppRequests.add(request);
					else selectedAppRequests.remove(request);
					btnAccept.setText(selectedAppRequests.isEmpty() ? R.string.Continue : R.string.Accept_Invitations);
				}
			});
			// setChecked fires the new listener, which re-adds or re-removes the same request and
			// leaves the set unchanged.
			check.setChecked(selectedAppRequests.contains(request));
			return view;
		}
	}
}
