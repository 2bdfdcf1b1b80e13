/*
 * Resolves a phone number to a ContactInfo through the contacts provider's phone lookup.
 * findContact runs the query synchronously and can be called directly from any thread that may
 * block. The task form runs it off the main thread with the first string passed to execute. The
 * task does nothing with the result itself, so a subclass or get() must consume it.
 */
package com.bravoria.call.contact;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.utils.Logger;

public class ContactLookupTask extends AsyncTask<String, Object, ContactInfo> {

    /**
     * Returns null when the number has no match, when the cursor is null, or on any exception,
     * which is logged with a permission message whatever its cause. With several matches only the
     * first row is used.
     */
    public static ContactInfo findContact(String number) {
        ContactInfo contactInfo = null;
        Cursor phones = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            phones = HSApplication.getAppContext().getContentResolver().query(uri,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                    null, null, null);

            if (phones != null && phones.getCount() > 0) {
                // The cursor starts before the first row, so one moveToNext lands on the first
                // match.
                phones.moveToNext();
                String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String uriString = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                contactInfo = new ContactInfo(name, uriString, contactId);
            }
        } catch (Exception e) {
            Logger.error("SmsAlert", "SecurityException:  requires android.permission.READ_CONTACTS");
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return contactInfo;
    }

    @Override
    protected ContactInfo doInBackground(String... numbers) {
        return findContact(numbers[0]);
    }

}
