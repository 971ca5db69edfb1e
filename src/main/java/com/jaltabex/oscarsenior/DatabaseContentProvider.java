/*
 * Maps content URIs under one authority to the four DatabaseHelper tables through a UriMatcher
 * whose codes encode the table in the tens digit and an item URI in the ones digit. query selects
 * the table and, for an item URI, narrows to one _id. insert works as an upsert on a natural key
 * for contacts, pictures and tasks. Every write notifies the given URI, so that cursors registered
 * on it, such as the contacts tile's loader, reload. The database is opened through dbHelper on
 * each call.
 */
package com.jaltabex.oscarsenior;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Provider over the four tables in DatabaseHelper. The insert, update and delete switches act only
 * on the collection codes; query also reads one row through an item URI ending in "/#".
 */
public class DatabaseContentProvider extends ContentProvider {

    /**
     * Tens digit is the table; ones digit 0 is the collection and 1 a single row. query relies on
     * this through match % 10.
     */
    private static final int CONTACTS = 10;
    private static final int CONTACT_ID = 11;
    private static final int MESSAGES = 20;
    private static final int MESSAGE_ID = 21;
    private static final int PICTURES = 30;
    private static final int PICTURE_ID = 31;
    private static final int TASKS = 40;
    private static final int TASK_ID = 41;
    private static final String AUTHORITY = "com.jaltabex.oscarsenior.provider";
    private static final String CONTACTS_PATH = "contacts";
    private static final String MESSAGES_PATH = "messages";
    private static final String PICTURES_PATH = "pictures";
    private static final String TASKS_PATH = "tasks";
    public static final Uri CONTENT_URI_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + CONTACTS_PATH);
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + MESSAGES_PATH);
    public static final Uri CONTENT_URI_PICTURES = Uri.parse("content://" + AUTHORITY + "/" + PICTURES_PATH);
    public static final Uri CONTENT_URI_TASKS = Uri.parse("content://" + AUTHORITY + "/" + TASKS_PATH);
    
    /**
     * Unknown URIs match as NO_MATCH, which is -1.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        uriMatcher.addURI(AUTHORITY, CONTACTS_PATH, CONTACTS);
        uriMatcher.addURI(AUTHORITY, CONTACTS_PATH + "/#", CONTACT_ID);
        uriMatcher.addURI(AUTHORITY, MESSAGES_PATH, MESSAGES);
        uriMatcher.addURI(AUTHORITY, MESSAGES_PATH + "/#", MESSAGE_ID);
        uriMatcher.addURI(AUTHORITY, PICTURES_PATH, PICTURES);
        uriMatcher.addURI(AUTHORITY, PICTURES_PATH + "/#", PICTURE_ID);
        uriMatcher.addURI(AUTHORITY, TASKS_PATH, TASKS);
        uriMatcher.addURI(AUTHORITY, TASKS_PATH + "/#", TASK_ID);
    }
    
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The four collection URIs and their item URIs select a table; an item URI adds its _id to the
        // selection. Otherwise selection, arguments and sortOrder are passed through unchanged.
        int match = uriMatcher.match(uri);
        if (match % 10 == 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        // An unmatched URI sets no table.
        switch (match) {
        case CONTACT_ID:
        case CONTACTS:
            queryBuilder.setTables(DatabaseHelper.TABLE_CONTACTS);
            break;
        case MESSAGE_ID:
        case MESSAGES:
            queryBuilder.setTables(DatabaseHelper.TABLE_MESSAGES);
            break;
        case PICTURE_ID:
        case PICTURES:
            queryBuilder.setTables(DatabaseHelper.TABLE_PICTURES);
            break;
        case TASK_ID:
        case TASKS:
            queryBuilder.setTables(DatabaseHelper.TABLE_TASKS);
            break;
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        // id stays 0 when an existing row was updated, so an upsert that hits a row returns a URI
        // ending in /0, not that row's _id.
        long id = 0;
        Uri returnUri = null;
        switch (uriMatcher.match(uri)) {
        case CONTACTS:
        	// Contacts are keyed by userid: rows with the same userid are updated, and a row is
        	// inserted only when none matched.
        	int updated = sqlDB.update(DatabaseHelper.TABLE_CONTACTS, values, DatabaseHelper.COLUMN_CONTACTS_USERID + " = ?", new String[] {values.getAsString(DatabaseHelper.COLUMN_CONTACTS_USERID)});
        	if (updated == 0) {
        		id = sqlDB.insert(DatabaseHelper.TABLE_CONTACTS, null, values);
        	}
            returnUri = Uri.withAppendedPath(CONTENT_URI_CONTACTS, String.valueOf(id));
            break;
        case MESSAGES:
            // Messages are always inserted, with no matching on existing rows.
            id = sqlDB.insert(DatabaseHelper.TABLE_MESSAGES, null, values);
            returnUri = Uri.withAppendedPath(CONTENT_URI_MESSAGES, String.valueOf(id));
            break;
        case PICTURES:
        	// updated is declared in the contacts case; a switch body is one scope, so this case
        	// can reuse it. Pictures are keyed by the sender and filename pair.
        	updated = sqlDB.update(DatabaseHelper.TABLE_PICTURES, values, DatabaseHelper.COLUMN_PICTURES_SENDER + " = ? AND " + DatabaseHelper.COLUMN_PICTURES_FILENAME + " = ?", new String[] {values.getAsString(DatabaseHelper.COLUMN_PICTURES_SENDER), values.getAsString(DatabaseHelper.COLUMN_PICTURES_FILENAME)});
        	if (updated == 0) {
        		id = sqlDB.insert(DatabaseHelper.TABLE_PICTURES, null, values);
        	}
            returnUri = Uri.withAppendedPath(CONTENT_URI_PICTURES, String.valueOf(id));
            break;
        case TASKS:
        	// Tasks are keyed by their timestamp text.
        	updated = sqlDB.update(DatabaseHelper.TABLE_TASKS, values, DatabaseHelper.COLUMN_TASKS_TIMESTAMP + " = ?", new String[] {values.getAsString(DatabaseHelper.COLUMN_TASKS_TIMESTAMP)});
        	if (updated == 0) {
                id = sqlDB.insert(DatabaseHelper.TABLE_TASKS, null, values);
        	}
            // SQLiteDatabase.insert returns -1 on failure, which would give a URI ending in /-1.
            returnUri = Uri.withAppendedPath(CONTENT_URI_TASKS, String.valueOf(id));
            break;
        }
        // Observers are notified even when the URI matched nothing; insert then returns null.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        // Only collection URIs act here; item or unknown URIs delete nothing and return 0. A null
        // selection deletes every row of the table.
        switch (uriMatcher.match(uri)) {
        case CONTACTS:
            rowsDeleted = sqlDB.delete(DatabaseHelper.TABLE_CONTACTS, selection, selectionArgs);
            break;
        case MESSAGES:
            rowsDeleted = sqlDB.delete(DatabaseHelper.TABLE_MESSAGES, selection, selectionArgs);
            break;
        case PICTURES:
            rowsDeleted = sqlDB.delete(DatabaseHelper.TABLE_PICTURES, selection, selectionArgs);
            break;
        case TASKS:
            rowsDeleted = sqlDB.delete(DatabaseHelper.TABLE_TASKS, selection, selectionArgs);
            break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        // As in delete, only collection URIs update rows, and a null selection updates every row.
        switch (uriMatcher.match(uri)) {
        case CONTACTS:
            rowsUpdated = sqlDB.update(DatabaseHelper.TABLE_CONTACTS, values, selection, selectionArgs);
            break;
        case MESSAGES:
            rowsUpdated = sqlDB.update(DatabaseHelper.TABLE_MESSAGES, values, selection, selectionArgs);
            break;
        case PICTURES:
            rowsUpdated = sqlDB.update(DatabaseHelper.TABLE_PICTURES, values, selection, selectionArgs);
            break;
        case TASKS:
            rowsUpdated = sqlDB.update(DatabaseHelper.TABLE_TASKS, values, selection, selectionArgs);
            break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
