package com.company.product.services.i18n.keys;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A localization key with its arguments, rendered later in the reader's language. */
@Getter
@AllArgsConstructor
public class I18nKey {
	private final String key;
	private final Object[] args;
}
