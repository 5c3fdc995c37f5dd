/*
 * Lists the user's groups under a "New group" header row. Group IDs are the keys of the "groups"
 * shared preferences, and each one is loaded through loadGroup. Tapping the header stores a new
 * group with a random ID, and tapping a group opens it. Either way the ID goes to
 * GroupDetailsActivity as the intent action, and the result decides whether this screen closes or
 * reloads.
 */
package com.beltelor.extras;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltelor.net.BeltelorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's groups: the first row makes a new one, a tap opens a group's details.
 */
public class GroupsListActivity extends GroupBaseListActivity
{
    private static final int REQUEST_DETAILS = 1;

    private BeltelorContext ht;
    private List<Group> groups = new ArrayList<Group>();

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        ht = new BeltelorContext(this);
        TextView newGroup = new TextView(this);
        newGroup.setText("New group");
        newGroup.setPadding(20, 30, 20, 30);
        getListView().addHeaderView(newGroup);
        refreshList();
    }

    private void refreshList()
    {
        // A group that fails to load is reported and left out of both lists, so groups and names
        // stay index-aligned.
        groups = new ArrayList<Group>();
        for (String groupID : getSharedPreferences("groups", MODE_PRIVATE).getAll().keySet())
        {
            try
            {
                groups.add(loadGroup(groupID));
            }
            catch (Exception e)
            {
                ht.handleException(e);
            }
        }
        List<String> names = new ArrayList<String>();
        for (Group group : groups)
        {
            names.add(group.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        Group group;
        // Position 0 is the header view, so groups are shifted by one: position 3 opens
        // groups.get(2).
        if (position == 0)
        {
            group = new Group(UUID.randomUUID().toString(), "New group");
            try
            {
                putGroup(group);
            }
            catch (Exception e)
            {
                // If the new group cannot be stored, the details screen is not opened.
                ht.handleException(e);
                return;
            }
        }
        else
        {
            group = groups.get(position - 1);
        }
        Intent intent = new Intent(this, GroupDetailsActivity.class);
        intent.setAction(group.getID());
        startActivityForResult(intent, REQUEST_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_FIRST_USER)
        {
            // the group became the current recipient
            finish();
        }
        else
        {
            // Any other result, including a cancel, reloads the list so new or renamed groups
            // appear.
            refreshList();
        }
    }
}
