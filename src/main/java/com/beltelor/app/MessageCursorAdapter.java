/*
 * Binds message rows from a cursor into list cells showing a name, date and time, a playback icon
 * state, location and outgoing badges, and a status image. newView inflates a cell and binds it at
 * once; bindView builds a Message from the row through the database persister and reads the
 * unread, favorite and audioType columns straight from the cursor. Date and time formats follow
 * the device's locale settings and are captured once when the adapter is constructed.
 */
package com.beltelor.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltelor.R;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

import java.text.DateFormat;

public class MessageCursorAdapter extends BeltelorCursorAdapter {
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public MessageCursorAdapter(BeltelorContext ht, Cursor c, boolean autoRequery) {
        super(ht, c, autoRequery);
        // Formats are read once here, so a change to the system date or time settings while the
        // adapter lives is not reflected.
        this.dateFormat = android.text.format.DateFormat.getDateFormat(ht.getContext());
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(ht.getContext());
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_message, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = (TextView) view.findViewById(R.id.nameView);
        TextView detailView = (TextView) view.findViewById(R.id.detail);
        ImageView trustImage = (ImageView) view.findViewById(R.id.trustImage);
        ImageView locationBadge = (ImageView) view.findViewById(R.id.locationBadge);
        ImageView outgoingBadge = (ImageView) view.findViewById(R.id.outgoingBadge);

        // The disclosure arrow is always hidden in message cells.
        view.findViewById(R.id.disclosureView).setVisibility(View.GONE);

        Message message = null;
        try {
            message = ht.getDatabasePersister().buildMessage(cursor);
        }
        catch (Exception e) {
            ht.handleException(e);
            return;
        }

        String id = message.getID();

        boolean unread = cursor.getInt(cursor.getColumnIndex("unread")) > 0;
        boolean favorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
        // Only read rows with a null audioType count as missing; an unread row is never marked
        // missing.
        boolean missing = !unread && (cursor.getString(cursor.getColumnIndex("audioType")) == null);

        // for the name view, use the current user's own name if this is an outgoing message, or the
        // other user's name for an incoming message
        nameView.setText(StringUtils.stripEmojis(message.isOriginated() ? ht.getUserIdentityName() : message.getReplyTo(ht.getCurrentUserID()).getName()));
        detailView.setText(dateFormat.format(message.getTimestamp())+" "+timeFormat.format(message.getTimestamp()));

        // The playing state wins over loading when an ID matches both.
        if (id.equals(getPlayingMessageID())) {
            setIconType(view, ICON_TYPE_PLAYING);
        }
        else if (id.equals(getLoadingMessageID())) {
            setIconType(view, ICON_TYPE_LOADING);
        }
        else {
            setIconType(view, ICON_TYPE_NORMAL);
        }

        locationBadge.setVisibility(message.getLocation() != null ? View.VISIBLE : View.GONE);
        outgoingBadge.setVisibility(message.isOriginated() ? View.VISIBLE : View.GONE);

        // Status priority is favorite, then unread, then missing; e.g. an unread favorite shows
        // only the gold star.
        if (favorite) {
            trustImage.setImageResource(R.drawable.star_gold);
            ht.setContentDescription(trustImage, context.getString(R.string.Favorite));
        }
        else if (unread) {
            trustImage.setImageResource(R.drawable.unread);
            ht.setContentDescription(trustImage, context.getString(R.string.Unread));
        }
        else if (missing) {
            trustImage.setImageResource(R.drawable.missing_icon);
            ht.setContentDescription(trustImage, context.getString(R.string.Missing));
        }
        else {
            // Clearing the image and description stops a recycled cell from keeping the previous
            // row's status.
            trustImage.setImageDrawable(null);
            ht.setContentDescription(trustImage, "");
        }
    }
}
