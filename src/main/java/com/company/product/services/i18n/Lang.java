package com.company.product.services.i18n;

import com.company.product.services.i18n.keys.I18nKey;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts from the i18n/messages bundle, formatted with MessageFormat. A key without a
 * text renders as the key followed by its arguments.
 */
public class Lang {
	private static final String BUNDLE = "i18n/messages";

	public static String get(String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return args.length == 0 ? key : key + " " + Arrays.toString(args);
		}
		return new MessageFormat(pattern).format(args);
	}

	public static I18nKey toKey(String key, Object... args) {
		return new I18nKey(key, args);
	}
}
