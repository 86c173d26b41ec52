package com.company.product.services.util.logging;

import com.company.product.services.core.model.Identifiable;

import lombok.Getter;

/** Options of one log line: the prefix names the object the line is about. */
@Getter
public class Options {
	private final String prefix;

	private Options(String prefix) {
		this.prefix = prefix;
	}

	public static Options prefixedBy(Object subject) {
		return new Options(subject instanceof Identifiable identifiable
				? subject.getClass().getSimpleName() + " " + identifiable.getId() : String.valueOf(subject));
	}
}
