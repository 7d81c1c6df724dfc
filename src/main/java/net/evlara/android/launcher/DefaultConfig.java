/*
 * Holds a host string decoded once at class load through StringDecoder; a decoding error leaves it
 * as the initial empty string.
 */
package net.evlara.android.launcher;

import net.evlara.android.base.core.codec.StringDecoder;

public class DefaultConfig {
	public static final String Host = decodeDefault();

	private static String decodeDefault() {
		String str = "";
		try {
			str = StringDecoder.decode("", "");
		} catch (Throwable localThrowable) {
		}
		return str;
	}
}
