/*
 * Turns the contact resolver's invite into a group invite. The SMS body, email body, email subject
 * and dialog message are all filled from string resources with formatFlexible and carry the group
 * name. The invite request targets the group ID rather than a user.
 */
package com.beltelor.app;

import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

public class GroupInviteContactResolver
    extends BeltelorContactResolver
{
    private String groupName;
    private String groupID;

    public GroupInviteContactResolver( BeltelorContext context, Contact contact, String theGroupName, String theGroupID )
    {
        super( context, contact );
        groupName = theGroupName;
        groupID = theGroupID;
    }

    @Override
    protected String getSMSBodyForInviteUrl( String shortURL )
    {
        String body = context.getString( R.string.invitegroup_sms_body );
        return StringUtils.formatFlexible( body, groupName, shortURL );
    }

    @Override
    protected String getEmailBodyForInviteUrl( String longURL )
    {
        String body = context.getString( R.string.invitegroup_email_body );
        return StringUtils.formatFlexible( body, groupName, "https://voice-app.example/dl", longURL );
    }

    @Override
    protected String getEmailSubject()
    {
        String subject = context.getString( R.string.invitegroup_email_subject );
        return StringUtils.formatFlexible( subject, groupName );
    }

    @Override
    protected String createDialogMessage()
    {
        // The superclass result is discarded; the message returned uses the group template with
        // the contact's name and the group name.
        super.createDialogMessage();

        String msg = context.getString( R.string.invitegroup_dlg_message );
        return StringUtils.formatFlexible( msg, contactToResolve.getName(), groupName );
    }

    @Override
    protected String getInviteRequestUrl()
    {
        // The group ID becomes the inviteToID query value exactly as given.
        return "ptt/InviteRequest?inviteToID="+groupID;
    }

    @Override
    protected int getDialogTitle()
    {
        return R.string.invitegroup_dlg_title;
    }

}
