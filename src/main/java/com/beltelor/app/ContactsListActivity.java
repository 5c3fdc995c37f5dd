/*
 * Lists address-book contacts so the user can pick one, using a cursor that ContactAccessor builds
 * from the inherited search filter. Each row shows the contact's name beside a generic recipient
 * icon and keeps the contact id as its view tag. Tapping a row turns that id into a contact URI,
 * opens PushToTalkActivity with it, and closes this picker.
 */
package com.beltelor.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltelor.R;
import com.beltelor.model.ContactAccessor;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

public class ContactsListActivity extends FriendsActivity {
    private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BeltelorCursorAdapter newAdapter() {
        // ht and currentCursor come from FriendsActivity; true asks the adapter to requery
        // automatically when its data changes.
        return new CustomAdapter(ht, currentCursor, true);
    }

    @Override
    protected Cursor newCursor() {
        // The cursor's column order must match bindView, which reads the id from column 0 and the
        // name from column 1.
        return mContactAccessor.newCursor(getContentResolver(), searchFilter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long rowid) {
        // The tag is the contact id stored by bindView; a row without one is ignored.
        String cid = (String) v.getTag();
        if (cid != null) {
            Uri contact = mContactAccessor.getURIForContactId(cid);
            Intent intent = new Intent(this, PushToTalkActivity.class);
            intent.setData(contact);
            startActivity(intent);
            // Finishing removes the picker, so pressing back from the push-to-talk screen does not
            // return to this list.
            finish();
        }
    }


    @Override
    protected String getScreenName() {
        return "contact-picker";
    }


	class CustomAdapter extends BeltelorCursorAdapter {

		public CustomAdapter(BeltelorContext ht, Cursor c, boolean autoRequery) {
			super(ht, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.cell_friend2, parent, false);

			// The row is filled as soon as it is inflated, so a new view never appears without its
			// name and tag.
			bindView(v, context, c);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView nameView = (TextView) view.findViewById(R.id.name);
			ImageView trustImageView = (ImageView) view.findViewById(R.id.trustImage);
			TextView detailView = (TextView) view.findViewById(R.id.detail);


			// The id is read as a string because it is stored as the view tag and later cast back
			// to String in onListItemClick.
			String id = c.getString(0);
			String name = c.getString(1);
			String handle = null;

			// address book contacts always get the generic recipient icon
			trustImageView.setImageResource(R.drawable.recipient_icon);

			nameView.setText(name);
			// The tag carries the contact id to the click handler, so it must be set again on
			// every bind because list rows are recycled.
			view.setTag(id);
			if (!StringUtils.isEmpty(handle)) {
				detailView.setText(handle);
				detailView.setVisibility(View.VISIBLE);
			}
			else {
				detailView.setVisibility(View.GONE);
			}
		}
	}

}
