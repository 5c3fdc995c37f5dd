package com.beltelor.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltelor.util.LogUtils;

/**
 * Component to interface to the persistent storage of Beltelor data
 * This is basically an on-disk object store, where objects are represented as
 * rows in the database
 */
public class BeltelorDatabaseHelper extends SQLiteOpenHelper {
	/** Database file name */
	private static final String DB_NAME = "BelteLor";
	/** Database version */
	private static final int DB_VERSION = 11;

	/** Create phrase for the messages table */
	String SQL_CREATE_MSGS = "CREATE TABLE IF NOT EXISTS  vt_message (  timestamp LONG NOT NULL,  messageID CHAR(36) NOT NULL PRIMARY KEY,  userID CHAR(36) NOT NULL,  originated BOOL NOT NULL,  trustLevel INT NOT NULL,  geoLat FLOAT NULL,  geoLon FLOAT NULL,  geoAccuracy FLOAT NULL,  sender DATA NULL,  recipient DATA NULL,  audioType VARCHAR(32) NULL,  unread BOOL NOT NULL,  favorite BOOL NULL,  exported BOOL NULL )";
	
	/** Create phrase for the friends table */
	String SQL_CREATE_FRIENDS = "CREATE TABLE IF NOT EXISTS  vt_friend (  userID CHAR(36) NOT NULL PRIMARY KEY,  name VARCHAR(100) NOT NULL,  trustLevel INT NOT NULL,  lastUpdated LONG NOT NULL,  externalID VARCHAR(255) NULL,  contact DATA NULL,  isGroup BOOL NOT NULL DEFAULT FALSE,  lastMessageTime LONG NULL,  lastSentTime LONG NULL,  lastLocationTime LONG NULL,  numUnread INT NOT NULL DEFAULT 0 )";

	/**
	 * Constructor
	 * @param ctxt Context for the operation
	 */
	public BeltelorDatabaseHelper(Context ctxt) {
		super(ctxt, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Constructor
	 * @param ctxt Context for access to resources
	 * @param inMemory Whether to use in-memory database
	 */
	public BeltelorDatabaseHelper(Context ctxt, boolean inMemory) {
		// A null name makes SQLiteOpenHelper use a private in-memory database that is lost when it
		// is closed.
		super(ctxt, inMemory?null:DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.actionLog("Sdb-create");

		// Create the tables
		db.execSQL(SQL_CREATE_MSGS);
		db.execSQL(SQL_CREATE_FRIENDS);
		
		// Create normal indices on tables, for faster selects
		db.execSQL("CREATE INDEX idx_message_1 ON vt_message (userID,timestamp)");
		
		// Fresh installs at version 11 get the same friend index that upgraded databases receive
		// in onUpgrade.
		onCreate11(db);
	}

	/**
	 * CREATE INDEX has no IF NOT EXISTS, so it throws if idx_friend_2 already exists. The
	 * exception is caught so that onCreate and onUpgrade still finish.
	 */
	private void onCreate11(SQLiteDatabase db) {
		try {
			// Create normal indices on tables, for faster selects
			db.execSQL("CREATE INDEX idx_friend_2 ON vt_friend (lastMessageTime)");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Only a target version of 11 does any work, and it only adds the index. Existing tables
		// and columns are left as they are for any oldVer.
		LogUtils.actionLog("Sdb-upgrade-" + oldVer + "-" + newVer);
		
		// Carry out the upgrade to version 11
		if (newVer == 11)
			onCreate11(db);
	}
	
	/**
	 * Drop and recreate all tables of the database
	 */
	public void refreshDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			refreshDatabase(db);
		} finally {
			// The handle is closed even if the refresh throws.
			db.close();
		}
	}
	
	/**
	 * Drop and recreate all tables of the database
	 * @param db The database host object
	 */
	private void refreshDatabase(SQLiteDatabase db) {
		LogUtils.actionLog("Sdb-refresh");

		// Drop the tables
		db.execSQL("DROP TABLE IF EXISTS vt_message");
		// The tables must be dropped first, since CREATE TABLE IF NOT EXISTS would otherwise keep
		// the old tables. Dropping a table also drops its indexes, so onCreate can recreate
		// idx_message_1 without a name clash.
		db.execSQL("DROP TABLE IF EXISTS vt_friend");

		// Create the tables again
		onCreate(db);
	}
	
}
