/*
 * Looks up localized text in the "strings" resource bundle, trying the default-locale bundle
 * before the English one. getText re-decodes each value as UTF-8, getFormattedText prefers a
 * count-suffixed key and formats it, and initFields copies text into static fields of S by field
 * name.
 */
package org.elrotra.bpmdj.mixedit.strings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StringResources {
	private static Locale fallbackLocale = new Locale("en", "", "");
	private static ResourceBundle fallbackBundle = ResourceBundle.getBundle(
			"strings", fallbackLocale);
	private static Locale defaultLocale = Locale.getDefault();
	private static ResourceBundle bundle = loadBundle();
	
	private static ResourceBundle loadBundle() {
		try {
			// If no bundle exists for the default locale, this retries with English.
			return ResourceBundle.getBundle("strings", defaultLocale);
		} catch (MissingResourceException e) {
			return ResourceBundle.getBundle("strings", fallbackLocale);
		} 
	}
	
	public static String getText(String resource) {
		String raw;
		try {
			raw = bundle.getString(resource);
		} catch (MissingResourceException e) {
			// A key missing from both bundles throws MissingResourceException from here.
			raw = fallbackBundle.getString(resource);
		}
		// Properties are read as ISO-8859-1; reinterpret the bytes as UTF-8.
		try {
			return new String(raw.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String getFormattedText(int count, String resource, int index) {
		String res;
		res = lookupIndexed(bundle, count, resource);
		if (res == null) {
			res =lookupIndexed(fallbackBundle, count, resource);
		}
		// The format gets index as its only argument, so "%d songs" with 4 gives "4 songs".
		return String.format(res, index);
	}
	
	private static String lookupIndexed(ResourceBundle bundle, int count, String resource) {
		try {
			// For resource "title" and count 2 this tries "title_2", then plain "title".
			return bundle.getString(resource+"_"+count);
		} catch (MissingResourceException e) {
			String result;
			try {
				result = bundle.getString(resource);
			} catch (MissingResourceException e2) {
				result = null;
			}
			return result;
		}
	}

	public static void initFields() {
		// Fill every static field of S with the text stored under its name.
		Field[] fields = S.class.getDeclaredFields();
		try {
			for (Field x : fields) {
				if (Modifier.isStatic(x.getModifiers())) {
					// The null target works because the field is static. The first
					// IllegalAccessException ends the loop for all remaining fields.
					x.set(null, getText(x.getName()));
				}
			}
		} catch (IllegalAccessException e) {
		}
	}

}
