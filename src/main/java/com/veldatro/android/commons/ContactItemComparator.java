package com.veldatro.android.commons;

import java.util.Comparator;

/**
 * Orders contacts by nickname. When either nickname is null, the result is -1.
 */
public class ContactItemComparator implements Comparator<ContactItem> {

	@Override
	public int compare(ContactItem lhs, ContactItem rhs) {
		if (lhs.getNickName() != null && rhs.getNickName() != null) {
			return lhs.getNickName().compareTo(rhs.getNickName());
		}
		return -1;
	}

}
