/*
 * Lets the user pick a friend from a searchable, sectioned list, or invite someone by email, phone
 * number or a picked contact. A change to the search text, a new intent or a friends-updated
 * broadcast re-runs the friends query in a background task, and a finishing task swaps its cursor
 * into the adapter. Tapping a known user makes it the current recipient and closes the screen. An
 * external row, a typed address or a picked contact goes to the invite flow instead: either the
 * push-to-talk screen opened with a resolve link, or a contact resolver dialog.
 */
package com.beltelor.app;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.beltelor.R;
import com.beltelor.db.SectionedCursor;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactAccessor;
import com.beltelor.model.ContactResolution;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.EasyAsync;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

public class FriendsActivity extends ListActivity {

    /**
     * Built only after the first query has started, so it can still be null when onNewIntent or a
     * task's finish runs; both check for that.
     */
    private BeltelorCursorAdapter adapter;
    private BroadcastReceiver refreshStartReceiver;
    private BroadcastReceiver refreshStopReceiver;
    private TextView helpLoadingFriends;
    private ImageButton inviteContactsButton;

    /**
     * The cursor the adapter shows. Only a task's finish replaces it, and it closes and stops
     * managing the previous cursor first.
     */
    protected Cursor currentCursor;
    private BroadcastReceiver friendUpdateReceiver;
    private View helpSearch;
    private EditText editSearchFriends;
    private TextView searchHint;
    private TextView searchByEmail;
    private TextView searchByPhone;
    /**
     * The newest query task. Starting a new refresh cancels the task held here, and a task clears
     * this field when it finishes or fails.
     */
    private EasyAsync currentTask;
    /**
     * Starts empty. newCursor reads it for the query, and the search-by-email and search-by-phone
     * buttons read it when clicked.
     */
    protected String searchFilter = "";
    /**
     * Read from the launching intent's "externalPrefix" extra and passed to the friends query. It
     * stays null when the extra is absent.
     */
    private String externalPrefix = null;
    protected BeltelorContext ht;
    private int layout_resid = R.layout.cell_friend;

    /**
     * One code serves both the contacts permission check and the contact picker result, so a
     * granted permission can resume the pick.
     */
    private static final int PICK_RECIPIENT_TO_INVITE_REQUEST = 3;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ht = new BeltelorContext(this);

        Context hcontext = ht.getContext();
        LayoutInflater factory = LayoutInflater.from( hcontext );
        // The header holds the search box, the hints and the invite button. It is added before
        // setListAdapter, which older ListView versions require for header views.
        View header = factory.inflate(R.layout.header_friends, null);
        getListView().addHeaderView(header);
        FirebaseCrashlytics.getInstance().setCustomKey("addHeaderView", "header_friends");

        // Lets the header's EditText and buttons take focus inside the list.
        getListView().setItemsCanFocus(true);

        helpSearch = header.findViewById(R.id.helpSearch);
        View inviteFriendsHelp = header.findViewById(R.id.inviteFriendsHelp);

        editSearchFriends = (EditText) header.findViewById(R.id.editSearchFriends);

        helpLoadingFriends = (TextView) header.findViewById(R.id.helpLoadingFriends);
        helpLoadingFriends.setVisibility(View.GONE);

        searchHint = (TextView) header.findViewById(R.id.searchHint);
        searchHint.setVisibility(View.GONE);

        searchByEmail = (TextView)header.findViewById(R.id.searchByEmail);
        searchByEmail.setVisibility(View.GONE);
        searchByPhone = (TextView) header.findViewById(R.id.searchByPhone);
        searchByPhone.setVisibility(View.GONE);

        searchByEmail.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                inviteByAddress( "email:"+ searchFilter, searchFilter );
            }
        } );

        searchByPhone.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The ID uses the normalized number, while the display name uses its formatted
                // form.
                String normalPhone = Contact.normalizePhoneNumber( searchFilter );
                inviteByAddress( "tel:"+normalPhone, Contact.formatNormalizedPhoneNumber( normalPhone ) );
            }
        } );

        editSearchFriends.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged( Editable s ) {
                String token = s.toString();
                updateSearch( token );
                if ( inviteFriendsHelp != null ) {
                    // The invite help shows only while the search box is empty.
                    inviteFriendsHelp.setVisibility(StringUtils.isEmpty( token )? View.VISIBLE : View.GONE);
                }
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }
        } );

        inviteContactsButton = (ImageButton) header.findViewById(R.id.inviteContactsButton);
        inviteContactsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                ContactAccessor contacts = ContactAccessor.getInstance();
                // Returns early when contacts permission is missing. The same request code is
                // handled in onRequestPermissionsResult, which starts the pick once the permission
                // is granted.
                if ( !contacts.checkContactsPermissions( FriendsActivity.this, PICK_RECIPIENT_TO_INVITE_REQUEST ) )
                    return;

                pickContactToInvite();
            }
        } );

        if ( getIntent() != null ) {
            externalPrefix = getIntent().getStringExtra( "externalPrefix" );
            LogUtils.d( "Using prefix "+ externalPrefix );
        }

        // The query runs in the background, so currentCursor may still be null when the adapter is
        // built below. The finishing task then hands its cursor over through changeCursor.
        refreshQuery();

        adapter = newAdapter();

        setListAdapter( adapter );

        getListView().setFastScrollEnabled( true );
    }

    /**
     * Factory used once in onCreate; subclasses can override it to supply a different adapter.
     */
    protected BeltelorCursorAdapter newAdapter()
    {
        return new CustomAdapter( ht, currentCursor, true );
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        // An intent that arrives before onCreate has built the adapter triggers nothing.
        // externalPrefix is not re-read from the new intent.
        if ( adapter != null ) {
            LogUtils.d( "" + intent );
            refreshQuery();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ht.screenViewed( getScreenName() );

        // Created in onStart and unregistered in onStop, so the list refreshes on friend updates
        // only while the screen is started.
        friendUpdateReceiver = new BroadcastReceiver() {
            public void onReceive( Context context, Intent intent )
            {
                refreshQuery();
            }
        };
        this.registerReceiver( friendUpdateReceiver, new IntentFilter( "com.beltelor.service.FriendsUpdated" ) );
    }

    @Override
    protected void onStop()
    {
        this.unregisterReceiver( friendUpdateReceiver );
        super.onStop();
    }

    private void refreshQuery()
    {
        // run builds the cursor on the background thread. finish, error and onCancelled each close
        // a cursor that will not be shown, so an abandoned query does not leave one open.
        EasyAsync task = new EasyAsync() {
            private Cursor theNewCursor;

            @Override
            protected void run() {
                theNewCursor = newCursor();
                theNewCursor.getCount();    // force the query to run here, on the background thread
            }

            protected synchronized void finish()
            {
                // A screen closed while the query ran has no list to take the cursor.
                if ( isDestroyed() ) {
                    theNewCursor.close();
                    return;
                }
                // Stops managing the old cursor before closing it, so the activity does not later
                // requery or close it again.
                if ( currentCursor != null ) {
                    stopManagingCursor( currentCursor );
                    currentCursor.close();
                }

                currentCursor = theNewCursor;
                startManagingCursor( currentCursor );
                if ( adapter != null ) {
                    adapter.changeCursor( currentCursor );
                    FirebaseCrashlytics.getInstance().setCustomKey("notifyDataSetChanged", "FriendsActivity.finish");
                    adapter.notifyDataSetChanged();
                }
                currentTask = null;
                theNewCursor = null;

                // Re-evaluated here because whether the adapter is empty decides if the plain
                // search hint shows.
                updateSearchHint( searchFilter );
            }

            @Override
            protected synchronized void error( Exception e ) {
                ht.handleException( e );
                currentTask = null;
                if ( theNewCursor != null ) {
                    theNewCursor.close();
                    theNewCursor = null;
                }
            }

            @Override
            protected synchronized void onCancelled() {
                super.onCancelled();
                if ( theNewCursor != null ) {
                    theNewCursor.close();
                    theNewCursor = null;
                }
            }
        };
        // The new task starts before the previous one is cancelled. cancel(true) triggers the old
        // task's onCancelled, which closes any cursor that task had already built.
        task.start();
        if ( currentTask != null ) {
            currentTask.cancel( true );
        }
        currentTask = task;
    }

    private void startAnimation( Drawable d )
    {
        if ( d instanceof AnimationDrawable ) {
            AnimationDrawable anim = (AnimationDrawable)d;
            anim.start();
        }
    }

    private void setIsRefreshing( boolean isRefreshing )
    {
        helpLoadingFriends.setVisibility(isRefreshing? View.VISIBLE : View.GONE);

        Drawable animationDrawable = helpLoadingFriends.getCompoundDrawables()[0];
        startAnimation( animationDrawable );
    }

    /**
     * Queries the current user's friends, filtered by externalPrefix and the search text. The
     * result is wrapped in a SectionedCursor grouped on "friendGroup", so bindView can draw a
     * header at the first row of each section.
     */
    protected Cursor newCursor()
    {
        Cursor cur = ht.getDatabasePersister().queryAllFriendlyFriends(
            ht.getCurrentUserID(),
            externalPrefix,
            searchFilter );
        return new SectionedCursor( cur, "friendGroup" );
    }

    protected void updateSearch( String token )
    {
        // Text events that leave the content unchanged return here without starting another query
        // task.
        if ( !token.equals( searchFilter ) ) {
            searchFilter = token;
            refreshQuery();
            updateSearchHint( token );
        }
    }

    /**
     * Shows a "search for" button when the text looks like an email address or a phone number. The
     * plain hint shows only when the list is empty, the text is non-empty and neither button
     * applies; for example, "bob" with no matching friends shows only the hint.
     */
    private void updateSearchHint( String token )
    {
        String normalPhoneNumber = Contact.formatRawPhoneNumber( token );
        boolean looksLikeEmail = StringUtils.looksLikeEmailAddress(token);
        boolean looksLikePhoneNumber = !StringUtils.isEmpty( normalPhoneNumber ) && normalPhoneNumber != token;

        if ( looksLikeEmail ) {
            searchByEmail.setText( ht.formatString( R.string.Search_for_fmt, token ) );
            searchByEmail.setVisibility(View.VISIBLE);
        } else {
            searchByEmail.setVisibility(View.GONE);
        }

        if ( looksLikePhoneNumber ) {
            searchByPhone.setText( ht.formatString( R.string.Search_for_fmt, normalPhoneNumber ) );
            searchByPhone.setVisibility(View.VISIBLE);
        } else {
            searchByPhone.setVisibility(View.GONE);
        }

        if ( adapter.isEmpty() && !StringUtils.isEmpty( token ) && !looksLikeEmail && !looksLikePhoneNumber ) {
            searchHint.setVisibility(View.VISIBLE);
        } else {
            searchHint.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id )
    {
        // id is the clicked row's database ID from the adapter's cursor. An external contact goes
        // to the invite flow; anyone else becomes the current recipient and the screen closes.
        ContactResolution c = ht.getDatabasePersister().fetchFriendByRowID( id );
        if ( c.isExternal() ) {
            inviteByAddress( c.getExternalID(), c.getName() );
        } else {
            ht.setCurrentRecipient( c );
            finish();
        }
    }

    /**
     * Email-like content is invited as "email:" plus the normalized address. Anything else must
     * normalize to a number longer than four characters: "12345" invites "tel:12345", while "1234"
     * shows the invalid-address alert.
     */
    protected void inviteByContent( String content )
    {
        if ( StringUtils.looksLikeEmailAddress( content ) ) {
            String emailAddress = Contact.normalizeEmailAddress( content );
            inviteByAddress( "email:"+ emailAddress, emailAddress );
        } else {
            String number = Contact.normalizePhoneNumber( content );
            if ( number.length() > 4 ) {
                inviteByAddress( "tel:"+number, Contact.formatNormalizedPhoneNumber( number ) );
            } else {
                ht.showAlertWithID( R.string.alert_invalid_address );
            }
        }
    }

    private void inviteByAddress( String externalID, String externalName )
    {
        Uri uri = Uri.parse( "beltelor://resolve/"+ Uri.encode( externalID ) + "?name=" + Uri.encode( externalName ) );

        Intent i = new Intent( this, PushToTalkActivity.class );
        i.setData( uri );
        startActivity( i );
        // Closing the picker after starting push-to-talk keeps it off the back stack, and the
        // finish override also hides the keyboard.
        finish();
    }

    class CustomAdapter
        extends BeltelorCursorAdapter
    {
        public CustomAdapter( BeltelorContext ht, Cursor cursor, boolean autoRequery ) {
            super( ht, cursor, autoRequery );
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater lif = LayoutInflater.from( context );
            // Inflated without attaching to parent, because the ListView adds the row itself.
            View ret = lif.inflate( layout_resid, parent, false );
            bindView(ret, context, cursor);
            return ret;
        }

        @Override
        public void bindView( final View view, final Context context, final Cursor cursor )
        {
            TextView nameView = (TextView) view.findViewById( R.id.nameView );
            ImageView statusLed = (ImageView) view.findViewById( R.id.trustImage );
            TextView headerUninvited = (TextView) view.findViewById( R.id.header_uninvited );
            TextView details = (TextView) view.findViewById( R.id.detail );

            // Column indexes are looked up by name for each row. Any positive isGroup value marks
            // a group.
            final boolean isGroup = cursor.getInt(cursor.getColumnIndex( "isGroup" ) ) > 0;
            String name = cursor.getString( cursor.getColumnIndex( "name" ) );
            int trustLevel = cursor.getInt( cursor.getColumnIndex( "trustLevel" ) );
            final String userID = cursor.getString( cursor.getColumnIndex( "userID" ) );
            String externalID = cursor.getString( cursor.getColumnIndex( "externalID" ) );

            // The trust image depends on user ID, trust level, group flag and external ID. The
            // short trust description becomes its accessibility text.
            statusLed.setImageResource( ht.getTrustLevelResId( userID, trustLevel, isGroup, externalID ) );
            ht.setContentDescription( statusLed, ht.getTrustLevelDescriptionShort( trustLevel ) );

            if ( nameView != null ) {
                nameView.setText( name );
            }

            String detail = null;
            if ( details != null ) {
                if ( !StringUtils.isEmpty( detail ) ) {
                    details.setText( detail );
                    details.setVisibility(View.VISIBLE);
                } else {
                    details.setVisibility(View.GONE);
                }
            }

            // Rows are recycled, so the section header is hidden by default and shown again only
            // on the first row of a section (indexInGroup 0).
            headerUninvited.setVisibility(View.GONE);

            if ( cursor instanceof SectionedCursor ) {

                SectionedCursor.SectionInfo si = ((SectionedCursor)cursor).getSectionInfo( cursor.getPosition() );
                if ( si != null ) {
                    if ( si.indexInGroup == 0 ) {
                        headerUninvited.setVisibility(View.VISIBLE);
                        // Clears drawables and clickability that a recycled view may carry, so the
                        // header shows plain text only.
                        headerUninvited.setCompoundDrawables( null, null, null, null );
                        headerUninvited.setClickable( false );
                        setHeaderForSection( headerUninvited, si );
                    }
                }
            }
        }
    }

    protected void setHeaderForSection( TextView headerUninvited, SectionedCursor.SectionInfo si )
    {
        int resid = R.string.Not_Active_Recently;
        // si.name is the section's friendGroup value parsed as an integer. 1 gives "Active
        // Recently" and any other number gives "Not Active Recently"; a name that is not an
        // integer throws NumberFormatException.
        if ( Integer.parseInt( si.name ) == 1 )
            resid = R.string.Active_Recently;

        headerUninvited.setText( resid );
    }

    @Override
    public void finish()
    {
        // Every close path goes through finish, so the soft keyboard is always dismissed before
        // the screen goes away.
        hideKeyboard();

        super.finish();
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( editSearchFriends.getWindowToken(), 0 );
    }

    private void pickContactToInvite()
    {
        ContactAccessor acc = ContactAccessor.getInstance();
        Intent intent = acc.getPickContactIntent();

        try {
            ht.actionLog( "Ufvc-selcontact" );
            // Failures to launch the picker, such as having no app that handles the intent, are
            // reported with the contact-select-failed alert instead of crashing.
            startActivityForResult( intent, PICK_RECIPIENT_TO_INVITE_REQUEST );
        } catch( Exception e ) {
            ht.handleException( e, R.string.alert_contact_select_failed );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == PICK_RECIPIENT_TO_INVITE_REQUEST ) {
            if ( resultCode == RESULT_OK ) {
                // They picked a recipient, handle that.
                ht.actionLog( "Ugibc-select" );

                // The result's data URI identifies the chosen contact and is loaded through the
                // content resolver.
                Uri uri = data.getData();
                inviteRecipientWithUri( uri );

            } else {
                // They cancelled the selection of the recipient.
                ht.actionLog( "Ugibc-cancel" );
            }
        } else {
            // Other request codes fall through to the superclass.
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    private void inviteRecipientWithUri( Uri uri )
    {
        ContentResolver cr = getContentResolver();
        Contact contact = ContactAccessor.getInstance().loadContact( cr, uri );
        // A contact with no addresses cannot be invited, so an alert is shown instead of the
        // resolver dialog.
        if ( contact.getAddresses().size() == 0 ) {
            ht.showAlertWithID( R.string.alert_recipient_noaddrs );
            return;
        }

        LogUtils.d( "Inviting contact "+ contact );
        // The resolver dialog takes over choosing the contact's address and sending the invite.
        BeltelorContactResolver dlg = new BeltelorContactResolver( ht, contact );
        dlg.showDialog();
    }

    /**
     * Lets another component feed a result into this activity's handler, including the
     * contact-pick case.
     */
    public void forwardActivityResult( int requestCode, int resultCode, Intent intent )
    {
        onActivityResult( requestCode, resultCode, intent );
    }

    public void forwardIntent( Intent intent )
    {
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissionArray, int[] grantedArray )
    {
        switch( requestCode ) {
            case PICK_RECIPIENT_TO_INVITE_REQUEST: {
                // Only the first grant result is checked. A denied or empty result leaves the
                // picker unopened.
                if ( grantedArray.length > 0 && grantedArray[0] == PackageManager.PERMISSION_GRANTED ) {
                    pickContactToInvite();
                }
            }
            break;
        }
    }

    protected String getScreenName()
    {
        // Reported through screenViewed in onStart; subclasses can return a different name.
        return "friends-picker";
    }
}
