package net.evlara.android.base.core.codec;

/**
 * Stands where the SDK's hidden-string decoder was called. It decodes nothing (by the owner's
 * rule): the text comes back as given.
 */
public class StringDecoder {

	public static String decode(String text, String key) {
		// The key is ignored; null comes back as null.
		return text;
	}
}
