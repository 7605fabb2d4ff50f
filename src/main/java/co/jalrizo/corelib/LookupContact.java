/*
 * Resolves a dialled number to an address-book contact for call display. MatchPhoneNumber first
 * asks the contacts provider's phone lookup for the number. On a hit, it takes the first contact's
 * name and id and reads that contact's phone rows for a label. On a miss, it scans every SIP
 * address data row for one equal to the given SIP address and labels the result "sipuri". The
 * result is a ContactData, or null when nothing matches.
 */
package co.jalrizo.corelib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

public class LookupContact {
    /**
     * Returns a filled ContactData, or null when neither search finds a contact or a step throws.
     * Exceptions are printed and swallowed, so callers only see a result or null.
     */
    public static ContactData MatchPhoneNumber(final String phoneNumber, final String sipAddress) {
        Cursor cursor = null;
        Cursor sipCursor = null;
        ContactData match = null;

        try {
            Context context = NorveLixApp.getContext().getApplicationContext();
            ContentResolver contentResolver = context.getContentResolver();

            // The number is URI-encoded because it is appended as a path segment of the filter
            // URI. Only the name and contact id columns are fetched.
            cursor = contentResolver.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber)),
                    new String[] {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID },
                    null,
                    null,
                    null);

            // Only the first row is read, so when several contacts share the number, the
            // provider's first one wins.
            if (cursor.moveToFirst()) {
                String name = null;
                String contactId = null;

                int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
                name = cursor.getString(nameIndex);

                int id = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
                contactId = cursor.getString(id);

                String phoneLabel = null;

                // Reads the phone rows of that contact until the looked-up number's own row, whose
                // label is kept; without such a row, the last row's. It stays null when the
                // contact has no phone rows.
                Cursor contactCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                while (contactCursor.moveToNext()) {
                    int type = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    phoneLabel = PhoneType.PhoneTypeAsString(type, NorveLixApp.getContext().getApplicationContext());
                    String rowNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // compare() treats numbers as equal despite formatting, so a stored "020 7946
                    // 0000" matches a looked-up "02079460000" and stops the loop on that row.
                    if (PhoneNumberUtils.compare(rowNumber, phoneNumber))
                        break;
                }

                contactCursor.close();

                Log.d("Lookup", "contactMatch name: " + name);
                Log.d("Lookup", "contactMatch id: " + contactId);

                match = new ContactData();

                match.name = name;
                match.contactId = contactId;
                match.contactLabel = phoneLabel;

                cursor.close();
                return match;

            }
            else {
                // try searching contacts users sip address
                String selection = ContactsContract.Data.MIMETYPE + " = ?";
                String sipAddressType = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;

                // With no contact filter and a null projection, this returns every SIP address row
                // of every contact with all its columns. The loop below checks them one by one.
                sipCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        null,
                        selection,
                        new String[] {sipAddressType},
                        null);

                if (sipCursor.moveToFirst()) {
                    do {
                        String sipContact = sipCursor.getString(sipCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));

                        // The match is exact and case-sensitive. A null sipAddress never matches,
                        // because equals(null) is false.
                        if (sipContact != null && sipContact.equals(sipAddress)) {
                            String name = sipCursor.getString(sipCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME_PRIMARY));
                            String contactId = sipCursor.getString(sipCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                            match = new ContactData();

                            match.name = name;
                            match.contactId = contactId;
                            match.contactLabel = "sipuri";

                            sipCursor.close();
                            return match;
                        }
                    } while (sipCursor.moveToNext());
                }
                else {
                    // Taken when no SIP rows exist at all. The finally block still closes the
                    // first cursor.
                    return null;
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The finally block runs on every exit, including the early returns and after an
            // exception, so both cursors are closed on each path.
            if (cursor != null) {
                cursor.close();
            }
            if (sipCursor != null) {
                sipCursor.close();
            }
        }
        // Reached when SIP rows exist but none equals sipAddress, or after a caught exception.
        return match;
    }
}
