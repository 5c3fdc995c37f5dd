/*
 * Base for list screens that keep Group objects in the private "groups" shared preferences, one
 * entry per group ID holding the Java-serialized group as Base64 text. loadGroup reverses putGroup
 * and returns null when no entry exists for the ID.
 */
package com.beltelor.extras;

import android.app.ListActivity;
import android.content.SharedPreferences;

import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.IOException;

public abstract class GroupBaseListActivity extends ListActivity
{
    protected void putGroup(Group group) throws IOException
    {
        SharedPreferences prefs = getSharedPreferences("groups", MODE_PRIVATE);
        String encoded = new Base64Encoder().encode(StringUtils.serializeObject(group));
        // commit writes at once and replaces any entry with the same group ID.
        prefs.edit().putString(group.getID(), encoded).commit();
        LogUtils.d("Saved group " + group);
    }

    protected Group loadGroup(String groupID) throws IOException, ClassNotFoundException
    {
        //get the SharedPreferences
        SharedPreferences prefs = getSharedPreferences("groups", MODE_PRIVATE);
        String groupstring = prefs.getString(groupID, null);
        return groupstring != null ? (Group) StringUtils.deserializeObject(new Base64Encoder().decode(groupstring)) : null;
    }

}
