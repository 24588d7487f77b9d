package com.veldatro.android.commons;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's contacts and their photos through ContactsContract.
 */
public class ContactsWork {

	/**
	 * Every contact that has a phone number, with all its numbers, its photo id as the avatar, and
	 * ordered by ContactItemComparator.
	 */
	public static List<ContactItem> queryContactInfo(Context context) {
		// A contact with several numbers comes as several rows and is merged by id. Insertion
		// order keeps rows in query order until the sort.
		Map<Long, ContactItem> contacts = new LinkedHashMap<Long, ContactItem>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.NUMBER },
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(0);
				ContactItem item = contacts.get(contactId);
				if (item == null) {
					// Name and photo id come from the contact's first row; later rows only add
					// numbers.
					item = new ContactItem(cursor.getString(1), cursor.getString(2), new ArrayList<String>());
					contacts.put(contactId, item);
				}
				// Numbers are not deduplicated, so a number stored twice appears twice.
				item.getPhoneNumbers().add(cursor.getString(3));
			}
			cursor.close();
		}
		List<ContactItem> list = new ArrayList<ContactItem>(contacts.values());
		Collections.sort(list, new ContactItemComparator());
		return list;
	}

	/**
	 * The photo stored in the data row with this id, or null when it holds none.
	 */
	public static Bitmap queryContactImage(String photoId, Context context) {
		Bitmap bitmap = null;
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(photoId)),
				new String[] { Photo.PHOTO }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					// Also null when the bytes cannot be decoded.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
			cursor.close();
		}
		return bitmap;
	}
}
