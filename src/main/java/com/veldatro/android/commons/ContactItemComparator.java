package com.veldatro.android.commons;

import java.util.Comparator;

/**
 * Orders contacts by nickname. Contacts with a null nickname come last.
 */
public class ContactItemComparator implements Comparator<ContactItem> {

	@Override
	public int compare(ContactItem lhs, ContactItem rhs) {
		if (lhs.getNickName() != null && rhs.getNickName() != null) {
			return lhs.getNickName().compareTo(rhs.getNickName());
		}
		return lhs.getNickName() != null ? -1 : (rhs.getNickName() != null ? 1 : 0);
	}

}
