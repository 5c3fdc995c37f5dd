/*
 * Edits one stored group, whose ID arrives as the intent action. It lists every non-group friend
 * sorted by name and checks those who are members. Checking or unchecking a row changes membership
 * at once, capped by the maximum group size. On pause the group is always saved locally and posted
 * to the server only when dirty. The select button makes the group the current recipient and
 * returns RESULT_FIRST_USER. A new intent loads another group into the same screen.
 */
package com.beltelor.extras;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.EasyAsync;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupDetailsActivity extends GroupBaseListActivity
{
    private BeltelorContext ht;

    /**
     * Null when the intent's group could not be loaded; onPause checks for that.
     */
    private Group group;
    /**
     * Sorted friends whose order matches the list rows; check marks, the adapter and clicks all
     * index it by position.
     */
    private List<Contact> allFriends;

    // Views
    private RadioGroup groupTypeRadioGroup;
    private TextView groupDescription;
    private EditText groupName;
    private Button groupSelectButton;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        ht = new BeltelorContext(this);
        setContentView(R.layout.group_details);

        // set up views
        groupTypeRadioGroup = (RadioGroup) findViewById(R.id.groupTypeRadioGroup);
        groupDescription = (TextView) findViewById(R.id.groupDescription);
        groupName = (EditText) findViewById(R.id.groupName);
        groupSelectButton = (Button) findViewById(R.id.groupSelectButton);

        // set listeners
        groupSelectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty group cannot be chosen.
                if (group.isEmpty())
                {
                    ht.showAlertWithID(R.string.alert_group_empty);
                }
                else
                {
                    // The name is read from the field here, since typing is not tracked as it
                    // happens.
                    group.setName(groupName.getText().toString());
                    ht.setCurrentRecipient(group.getContact()); // store this as the current recipient and give as a result
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            }
        });

        // refreshListAdapter's check() can fire this listener too; setIsPublic marks the group
        // dirty only on a real change, so restoring the saved setting is not an edit.
        groupTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // set the group public vs. private, as soon as the option changes
                group.setIsPublic(checkedId == R.id.groupTypeShared);
                groupDescription.setText(group.getIsPublic() ? R.string.msg_group_public : R.string.msg_group_private);
            }
        });

        loadGroupFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        LogUtils.d(this + " onNewIntent(): " + intent);
        loadGroupFromIntent(intent);
    }

    private void refreshListAdapter()
    {
        // The cursor is closed as soon as its rows are copied into allFriends.
        Cursor friendCursor = ht.getDatabasePersister().queryAllNonGroupFriends(ht.getCurrentUserID());
        loadFriends(friendCursor);
        friendCursor.close();

        // The adapter copies allFriends, so it must be built after loadFriends.
        setListAdapter(new CustomAdapter(this, R.layout.cell_groupmember));

        // set checks for all the items
        for (int i = 0; i < allFriends.size(); i++)
        {
            Contact c = allFriends.get(i);
            String resolvedID = c.getResolvedID();
            // Row i and allFriends entry i are the same contact, because the adapter was built
            // from this list.
            getListView().setItemChecked(i, group.getMember(resolvedID) != null);
        }
        // make the group description's reflect the true state of the group
        groupName.setText(group.getName());
        // Brings the name, type buttons and description in line with the loaded group.
        groupTypeRadioGroup.check(group.getIsPublic() ? R.id.groupTypeShared : R.id.groupTypePrivate);
        groupDescription.setText(group.getIsPublic() ? R.string.msg_group_public : R.string.msg_group_private);
    }

    private void loadFriends(Cursor friendCursor)
    {
        this.allFriends = new ArrayList<Contact>();
        // Starting from before the first row, moveToNext visits every row.
        while (friendCursor.moveToNext())
        {
            String userID = friendCursor.getString(friendCursor.getColumnIndex("userID"));
            String name = friendCursor.getString(friendCursor.getColumnIndex("name"));

            // Each row becomes a member contact made from its userID and name columns.
            GroupMemberContact cont = new GroupMemberContact(userID, name);
            allFriends.add(cont);
        }

        Collections.sort(allFriends, new Comparator<Contact>()
        {
            public int compare(Contact lhs, Contact rhs)
            {
                // Names are compared case-insensitively after passing through
                // StringUtils.stripEmojis.
                return StringUtils.stripEmojis(lhs.getName()).compareToIgnoreCase(StringUtils.stripEmojis(rhs.getName()));
            }
        });
        LogUtils.d("Loaded " + allFriends.size() + " friends");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onPause()
    {
        // an intent for an unknown group left no group to save, and the screen finishes
        if (group == null)
        {
            super.onPause();
            return;
        }
        // save group to persistent store
        group.setName(groupName.getText().toString());
        // Saved on every pause; the name is copied first so a renamed group counts as dirty.
        try
        {
            putGroup(group);
            // only changed groups are sent to the server
            if (group.getIsDirty())
            {
                // The flag is not cleared here, so later pauses of this same screen post again
                // while the group stays dirty.
                updateGroupOnServer();
            }
        }
        catch (IOException e)
        {
            ht.handleException(e);
        }
        super.onPause();
    }

    private void updateGroupOnServer()
    {
        // Posted fields: gid, name, options as "1" for public or "0" for private, and one uid
        // entry per member.
        final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("gid", group.getID()));
        nvps.add(new BasicNameValuePair("name", group.getName()));
        nvps.add(new BasicNameValuePair("options", (group.getIsPublic() ? "1" : "0")));
        for (Contact c : group.getMembers())
        {
            nvps.add(new BasicNameValuePair("uid", c.getResolvedID()));
        }
        EasyAsync async = new EasyAsync()
        {
            @Override
            protected void run() throws Exception
            {
                LogUtils.i("Updating group");
                HttpResponse res = ht.doPost("ptt/UpdateGroup", nvps);
                ht.expectOK(res);
                LogUtils.i("Group updated");
            }

            protected void finish()
            {
                ht.showBackgroundToastWithID(R.string.group_update_successful);
            }

            @Override
            protected void error(Exception e)
            {
                ht.showBackgroundToastWithID(R.string.group_update_fail);
            }
        };
        async.start();
    }

    private void loadGroupFromIntent(Intent i)
    {
        // the action of the intent holds the ID of the group
        final String groupID = i.getAction();
        LogUtils.d(this + " Loading group: " + groupID);

        // A failed decode and a missing entry both end the screen with the empty-group alert.
        try
        {
            this.group = loadGroup(groupID);
        }
        catch (Exception e)
        {
            ht.handleException(e, R.string.alert_group_empty); // group is EMPTY
            finish();
            return;
        }
        // Null means no stored entry for this ID.
        if (this.group == null)
        {
            ht.showAlertWithID(R.string.alert_group_empty); // group is EMPTY
            finish();
        }
        else
        {
            refreshListAdapter();
        }
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        Contact c = allFriends.get(position);
        // The list has already toggled the row, so this is the new state and the group has not
        // caught up yet.
        boolean active = getListView().isItemChecked(position);
        // item was just checked in the view, but hasnt been changed yet in the group list
        if (active)
        {
            // The count is checked before adding; with a maximum of 10 and 10 members, the row is
            // unchecked again and nothing is added.
            if (group.getMemberCount() >= ht.getMaxGroupMembers())
            {
                getListView().setItemChecked(position, false); // reset
                ht.showAlertWithID(R.string.alert_group_maxmembers); // the group would be too big
                ht.logFirebaseEvent("group_max_members");
            }
            else
            {
                group.addMember(c);
                ht.logFirebaseEvent("group_add_member");
            }
        }
        else
        {
            // removing
            group.removeMember(c.getResolvedID());
            // Unchecking removes the contact by resolved ID, whether or not it was a member.
            ht.logFirebaseEvent("group_remove_member");
        }
        LogUtils.d("Position " + position + " checked = " + active + ", members = " + group.getMemberCount());
    }

    /**
     * Array adapter over a copy of allFriends; each row's text style shows whether that friend is
     * a member.
     */
    class CustomAdapter extends ArrayAdapter<Contact>
    {
        public CustomAdapter(Context context, int id)
        {
            // The array is a copy, so allFriends and this adapter are rebuilt together in
            // refreshListAdapter.
            super(context, id, allFriends.toArray(new Contact[0]));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            CheckedTextView ctv = (CheckedTextView) (v.findViewById(android.R.id.text1));
            boolean member = group.getMember(allFriends.get(position).getResolvedID()) != null;
            // setTextAppearance with only a style needs API 23, so older devices keep the default
            // style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                ctv.setTextAppearance(member ? R.style.TextView_Unread : R.style.TextView_Read);
            }
            return v;
        }
    }
}
