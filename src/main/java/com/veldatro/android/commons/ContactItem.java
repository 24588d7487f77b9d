/*
 * Holds a contact's nickname, its phone numbers and an avatar id that is kept only when it is a
 * positive number.
 */
package com.veldatro.android.commons;

import java.util.List;

public class ContactItem {
	private String nickName;
	private String avatar;
	private List<String> phoneNumbers;
	public ContactItem(String nickName, String avatar, List<String> phones) {
		this.nickName = nickName;
		setAvatar(avatar);
		this.phoneNumbers = phones;
	}
	public String getNickName() {
		return nickName;
	}
	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}
	public void setAvatar(String avatar) {
		// The value is stored only if it parses to a positive int. For example, "12" is kept,
		// while null or "0" leaves the avatar unchanged. A non-numeric string throws
		// NumberFormatException.
		if (avatar != null && Integer.parseInt(avatar) > 0) {
			this.avatar = avatar;
		}
	}
	public String getAvatar() {
		return avatar;
	}
}
