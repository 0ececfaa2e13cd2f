/*
 * Stand-in for the phone's contacts and call-log providers (authorities com.android.contacts
 * and call_log), for the tests only: Robolectric has neither. Rows live in an in-memory SQLite
 * database, and the plugins' own projection, selection and sort order run on it unchanged.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceProvider extends ContentProvider {

    private static final int CONTACTS = 0, DATA = 1, PHONES = 2, PHONE_LOOKUP = 3, CALLS = 4;
    private static final String[] TABLES = {"contacts", "data", null, null, "calls"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    // A data row with its contact's name and photo row, as the phone's Data view shows it.
    private static final String DATA_VIEW = "SELECT data._id AS _id, contact_id, mimetype, data1, data2, data3, display_name,"
            + " (SELECT p._id FROM data p WHERE p.contact_id = data.contact_id AND p.mimetype = ?) AS photo_id"
            + " FROM data JOIN contacts ON contacts._id = contact_id";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, numberlabel TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER, name TEXT)");
        return true;
    }

    /**
     * The platform contacts and call-log providers require READ_CONTACTS or READ_CALL_LOG, but
     * this stub checks no permission. The denial case is reproduced in the test by registering a
     * mock provider instead.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String source;
        List<String> args = new ArrayList<String>();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                source = "SELECT _id, display_name,"
                        + " EXISTS (SELECT 1 FROM data WHERE contact_id = contacts._id AND mimetype = ?) AS has_phone_number,"
                        + " (SELECT _id FROM data WHERE contact_id = contacts._id AND mimetype = ?) AS photo_id,"
                        + " display_name COLLATE LOCALIZED AS sort_key FROM contacts";
                args.addAll(Arrays.asList(Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE));
                break;
            case DATA:
                source = DATA_VIEW;
                args.add(Photo.CONTENT_ITEM_TYPE);
                break;
            case PHONES:
                source = DATA_VIEW + " WHERE mimetype = ?";
                args.addAll(Arrays.asList(Photo.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE));
                break;
            case PHONE_LOOKUP:
                source = "SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label"
                        + " FROM data JOIN contacts ON contacts._id = contact_id"
                        + " WHERE mimetype = ? AND PHONE_NUMBERS_EQUAL(data1, ?)";
                args.addAll(Arrays.asList(Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()));
                break;
            case CALLS:
                source = "SELECT * FROM calls";
                break;
            default:
                return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("(" + source + ")");
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String sql = builder.buildQuery(projection, selection, null, null, sortOrder, null);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[MATCHER.match(uri)], null, values));
    }

    /**
     * Gives null for every URI, whereas the platform providers return a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and returns 0 whatever its arguments, whereas the platform providers delete
     * the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and returns 0 whatever its arguments, whereas the platform providers update
     * the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
