/*
 * STAND-IN for Android's contacts provider (authority com.android.contacts), which belongs to the
 * host system; Robolectric has none. SQLite-backed, it answers the queries the app makes: the
 * Contacts list with its selection and sort, its filter, PhoneLookup's filter, Phone and Data rows
 * by contact and mimetype, a contact by id, a contact's photo (its Photo data row), and inserts and
 * deletes of contacts and data rows.
 * Tests and the start register it with Robolectric.setupContentProvider; it is not in the manifest.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1;
    private static final int CONTACTS_FILTER = 2;
    private static final int CONTACT_ID = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final int PHONES = 5;
    private static final int DATA = 6;
    private static final int CONTACT_PHOTO = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data", DATA);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With no file name the database is in memory and starts empty for each provider instance,
        // while the real provider keeps contacts on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " contact_presence INTEGER, photo_id INTEGER, lookup TEXT)");
                // data1 holds the number or SIP address, data2 its type, data4 the number without
                // separators, data15 a photo's image.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT, data15 BLOB)");
                // Data rows are numbered apart from contacts, as on a device.
                db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('data', 1000)");
                db.execSQL("CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data"
                        + " WHERE data.contact_id = contacts._id AND data.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts");
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name AS display_name"
                        + " FROM data JOIN contacts ON contacts._id = data.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                builder.setTables("contacts_view");
                break;
            case CONTACTS_FILTER:
                builder.setTables("contacts_view");
                builder.appendWhere("display_name LIKE ");
                builder.appendWhereEscapeString("%" + uri.getLastPathSegment() + "%");
                break;
            case CONTACT_ID:
                builder.setTables("contacts_view");
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case PHONE_LOOKUP:
                builder.setTables("contacts_view");
                builder.appendWhere("_id IN (SELECT contact_id FROM data WHERE mimetype = ");
                builder.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
                builder.appendWhere(" AND data4 = ");
                // The stored number must equal this one exactly once separators are stripped,
                // whereas the real provider's PhoneLookup also matches numbers written in other
                // forms, such as with a country code.
                builder.appendWhereEscapeString(PhoneNumberUtils.stripSeparators(uri.getLastPathSegment()));
                builder.appendWhere(")");
                break;
            case PHONES:
                builder.setTables("data_view");
                builder.appendWhere("mimetype = ");
                builder.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
                break;
            case DATA:
                builder.setTables("data_view");
                break;
            case CONTACT_PHOTO:
                builder.setTables("data_view");
                builder.appendWhere("contact_id = " + Long.parseLong(uri.getPathSegments().get(1)) + " AND mimetype = ");
                builder.appendWhereEscapeString(Photo.CONTENT_ITEM_TYPE);
                break;
            default:
                // An unmatched URI gives null here; the real provider throws
                // IllegalArgumentException.
                return null;
        }
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri inserted;
        switch (MATCHER.match(uri)) {
            // Rows go straight into contacts here, while the real provider rejects inserts on the
            // Contacts URI and builds contacts from raw contacts.
            case CONTACTS:
                inserted = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        db.insert("contacts", null, values));
                break;
            case DATA:
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    values.put("data4", PhoneNumberUtils.stripSeparators(values.getAsString("data1")));
                }
                inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        db.insert("data", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] id = new String[]{Long.toString(ContentUris.parseId(uri))};
        db.delete("data", "contact_id = ?", id);
        int count = db.delete("contacts", "_id = ?", id);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, while the real provider returns one for each URI it
        // serves.
        return null;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
