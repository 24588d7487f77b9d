// Stand-in for TextDrawable's ColorGenerator: picks a colour from a fixed palette by the key's
// hash, so the same key always gets the same colour.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {
	public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
			0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff3949ab, 0xff1e88e5,
			0xff00897b, 0xff43a047, 0xfff4511e, 0xff6d4c41, 0xff546e7a
	});

	private final int[] colors;

	private ColorGenerator(int[] colors) {
		this.colors = colors;
	}

	public int getColor(Object key) {
		return colors[(key.hashCode() & 0x7fffffff) % colors.length];
	}
}
