/*
 * Defines oscar.db with four tables, each keyed by an INTEGER PRIMARY KEY _id. SQLiteOpenHelper
 * calls onCreate when the database file is first created and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. Any upgrade drops all four tables and recreates them empty.
 */
package com.jaltabex.oscarsenior;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of oscar.db. The column constants here are shared with the provider and the contacts tile.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "oscar.db";
    /**
     * Raising this value makes the next open run onUpgrade, which erases all stored rows.
     */
    private static final int DATABASE_VERSION = 9;
    
    public static final String TABLE_CONTACTS = "contacts";
    /**
     * Named _id because the provider's item URIs select on "_id = ?".
     */
    public static final String COLUMN_CONTACTS_ID = "_id";
    public static final String COLUMN_CONTACTS_USERID = "userid";
    public static final String COLUMN_CONTACTS_FIRST = "first";
    public static final String COLUMN_CONTACTS_SECOND = "second";
    public static final String COLUMN_CONTACTS_ONLINE = "online";
    public static final String COLUMN_CONTACTS_OSCAR = "oscar";
    public static final String COLUMN_CONTACTS_MISSED = "missed";

    public static final String TABLE_MESSAGES = "messages";
    public static final String COLUMN_MESSAGES_ID = "_id";
    public static final String COLUMN_MESSAGES_SENDER = "sender";
    public static final String COLUMN_MESSAGES_RECEIVER = "receiver";
    public static final String COLUMN_MESSAGES_MESSAGE = "message";
    /**
     * Stored as TEXT, so comparisons and sorting are by string, not by number.
     */
    public static final String COLUMN_MESSAGES_TIMESTAMP = "timestamp";
    public static final String COLUMN_MESSAGES_SEEN = "seen";

    public static final String TABLE_PICTURES = "pictures";
    public static final String COLUMN_PICTURES_ID = "_id";
    public static final String COLUMN_PICTURES_SENDER = "sender";
    public static final String COLUMN_PICTURES_RECEIVER = "receiver";
    public static final String COLUMN_PICTURES_FILENAME = "filename";
    public static final String COLUMN_PICTURES_DESCRIPTION = "description";
    public static final String COLUMN_PICTURES_SEEN = "seen";

    public static final String TABLE_TASKS = "tasks";
    public static final String COLUMN_TASKS_ID = "_id";
    public static final String COLUMN_TASKS_TIMESTAMP = "timestamp";
    public static final String COLUMN_TASKS_DESCRIPTION = "description";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// INTEGER PRIMARY KEY makes _id an alias of SQLite's rowid, so the id that insert returns
    	// is this column's value.
    	String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "(" +
                COLUMN_CONTACTS_ID + " INTEGER PRIMARY KEY," + 
    			COLUMN_CONTACTS_USERID + " TEXT," +
        		COLUMN_CONTACTS_FIRST + " TEXT," +
                COLUMN_CONTACTS_SECOND + " TEXT," +
                COLUMN_CONTACTS_ONLINE + " INTEGER DEFAULT 0," +
                COLUMN_CONTACTS_OSCAR + " INTEGER DEFAULT 0," +
                COLUMN_CONTACTS_MISSED + " INTEGER DEFAULT 0" +
                ")";
    	db.execSQL(CREATE_CONTACTS_TABLE);

    	String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES + "(" +
                COLUMN_MESSAGES_ID + " INTEGER PRIMARY KEY," + 
    			COLUMN_MESSAGES_SENDER + " TEXT," +
        		COLUMN_MESSAGES_RECEIVER + " TEXT," +
                COLUMN_MESSAGES_MESSAGE + " TEXT," +
                COLUMN_MESSAGES_TIMESTAMP + " TEXT," +
                COLUMN_MESSAGES_SEEN + " INTEGER DEFAULT 0" +
                ")";
    	db.execSQL(CREATE_MESSAGES_TABLE);

    	String CREATE_PICTURES_TABLE = "CREATE TABLE " + TABLE_PICTURES + "(" +
                COLUMN_PICTURES_ID + " INTEGER PRIMARY KEY," + 
    			COLUMN_PICTURES_SENDER + " TEXT," +
        		COLUMN_PICTURES_RECEIVER + " TEXT," +
                COLUMN_PICTURES_FILENAME + " TEXT," +
                COLUMN_PICTURES_DESCRIPTION + " TEXT," +
                COLUMN_PICTURES_SEEN + " INTEGER DEFAULT 0" +
                ")";
    	db.execSQL(CREATE_PICTURES_TABLE);

        String CREATE_TASKS_TABLE = "CREATE TABLE " + TABLE_TASKS + "(" +
                COLUMN_TASKS_ID + " INTEGER PRIMARY KEY," + 
                COLUMN_TASKS_TIMESTAMP + " TEXT," +
                COLUMN_TASKS_DESCRIPTION + " TEXT" +
                ")";
    	db.execSQL(CREATE_TASKS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is not consulted, so going from 8 to 9 and from 1 to 9 both wipe every table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PICTURES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS);
        onCreate(db);
    }

}
