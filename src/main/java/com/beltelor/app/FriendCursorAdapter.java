package com.beltelor.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltelor.Constants;
import com.beltelor.R;
import com.beltelor.net.BeltelorContext;

import java.text.DateFormat;
import java.util.Date;

/**
 * FriendCursorAdapter provider text and icon data to friend list views
 */
public class FriendCursorAdapter extends BeltelorCursorAdapter {
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public FriendCursorAdapter(BeltelorContext context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        dateFormat = android.text.format.DateFormat.getDateFormat(context.getContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context.getContext());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.cell_message, parent, false);
        bindView(v, context, cursor);
        return v;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        TextView nameView = (TextView) view.findViewById(R.id.nameView);
        TextView detailView = (TextView) view.findViewById(R.id.detail);
        ImageView trustImageView = (ImageView) view.findViewById(R.id.trustImage);
        ImageView locationImage = (ImageView) view.findViewById(R.id.locationBadge);
        ImageView sentImage = (ImageView) view.findViewById(R.id.outgoingBadge);

        View disclosureView = view.findViewById(R.id.disclosureView);

        long now = System.currentTimeMillis();
        long lastMessageTime = cursor.getLong(cursor.getColumnIndex("lastMessageTime"));
        long lastLocationTime = cursor.getLong(cursor.getColumnIndex("lastLocationTime"));
        long lastSentTime = cursor.getLong(cursor.getColumnIndex("lastSentTime"));
        long lastUpdated = cursor.getLong(cursor.getColumnIndex("lastUpdated"));
        String userID = cursor.getString(cursor.getColumnIndex("userID"));
        int trustLevel = cursor.getInt(cursor.getColumnIndex("trustLevel"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int numUnread = cursor.getInt(cursor.getColumnIndex("numUnread"));
        String externalID = cursor.getString(cursor.getColumnIndex("externalID"));
        boolean isGroup = cursor.getInt(cursor.getColumnIndex("isGroup")) > 0;

        boolean isPlaying = userID.equals(getPlayingUserID());
        boolean isLoading = userID.equals(getLoadingUserID());
        boolean isSubmitting = userID.equals(getSubmittingUserID());

        // Discounts the message being played or loaded so that it no longer counts as unread in
        // the badge.
        numUnread -= (isPlaying || isLoading) ? 1 : 0;
        // Only the first name seen for a user is cached; later renames in the cursor don't replace
        // it.
        if (!userNames.containsKey(userID)) {
            userNames.put(userID, name);
        }

        int styleId;
        if (numUnread > 0) {
            name += " (" + numUnread + ")";
            styleId = R.style.TextView_Unread;
        } else {
            styleId = R.style.TextView_Read;
        }

        nameView.setText(name);

        // setTextAppearance(int) exists only from API 23, so older devices keep the layout's
        // default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nameView.setTextAppearance(styleId);
        }


        // no message time - dash, today - show time, past - show date
        String message;
        // Either timestamp being zero means nothing to show, so a dash stands in.
        if (lastMessageTime == 0 || lastUpdated == 0) {
            message = "-";
        } else {
            // "Today" means the last 24 hours (86400000 ms), not the calendar day, so a message
            // from 23 hours ago shows only a time.
            if (now - lastMessageTime < 86400000L) {
                message = timeFormat.format(new Date(lastMessageTime));
            } else {
                message = dateFormat.format(new Date(lastMessageTime));
            }
        }
        detailView.setText(message);

        // The tag lets click handlers recover which user this row belongs to.
        int iconId = ht.getTrustLevelResId(userID, trustLevel, isGroup, externalID);
        trustImageView.setImageResource(iconId);
        ht.setContentDescription(trustImageView, ht.getTrustLevelDescriptionShort(trustLevel));

        view.setTag(userID);

        // Priority order: playing beats submitting, which beats loading.
        if (isPlaying) {
            setIconType(view, ICON_TYPE_PLAYING);
        } else if (isSubmitting) {
            setIconType(view, ICON_TYPE_SUBMITTING);
        } else if (isLoading) {
            setIconType(view, ICON_TYPE_LOADING);
        } else {
            setIconType(view, ICON_TYPE_NORMAL);
        }

        // location counts as recent for three days
        boolean hasRecentLocation = (System.currentTimeMillis() - lastLocationTime) < 259200000L;
        locationImage.setVisibility(hasRecentLocation ? View.VISIBLE : View.GONE);

        // Equal timestamps mean the newest message was the one sent; two zero timestamps also
        // count as equal.
        boolean isLastMessageOutGoing = lastSentTime == lastMessageTime;
        sentImage.setVisibility(isLastMessageOutGoing ? View.VISIBLE : View.GONE);

        boolean isCurrentRecipient = userID.equals(ht.getCurrentRecipientID());
        // A color of 0 is fully transparent, which clears a highlight left by a recycled row.
        view.setBackgroundColor(isCurrentRecipient ? Constants.SELECT_COLOR : 0);

        boolean showDisclosure = isCurrentRecipient && lastMessageTime > 0;
        disclosureView.setVisibility(showDisclosure ? View.VISIBLE : View.INVISIBLE);
        disclosureView.setClickable(showDisclosure);
        // The listener is set on every bind, since rows are recycled, but clicks register only
        // while showDisclosure keeps the view clickable.
        disclosureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, MessageListActivity.class));
                ht.actionLog("Ufvc-msgs");
            }
        });

        if (isGroup && !isLastMessageOutGoing) {
            showGroupMsgReceivedNotice();
        }
    }

    private void showGroupMsgReceivedNotice() {
        // The flag makes the alert appear at most once per user preferences store, even though
        // every bind of a group row reaches this check.
        if (!ht.getUserPreferences().getBoolean("notice.group", false)) {
            // commit() writes synchronously, so the flag is stored before the alert shows and
            // rebinding can't show it again.
            ht.getUserPreferences().edit().putBoolean("notice.group", true).commit();
            ht.showAlertWithID(R.string.notice_public_group);
        }
    }
}
