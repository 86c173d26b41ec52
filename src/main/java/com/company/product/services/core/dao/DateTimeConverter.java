/*
 * autoApply makes JPA use it for every DateTime attribute without per-field annotations; both
 * directions go through epoch milliseconds and pass null through.
 */
package com.company.product.services.core.dao;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.Timestamp;

import org.joda.time.DateTime;

/** Stores Joda DateTime attributes as SQL timestamps. */
@Converter(autoApply = true)
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {
	@Override
	public Timestamp convertToDatabaseColumn(DateTime value) {
		return value == null ? null : new Timestamp(value.getMillis());
	}

	@Override
	public DateTime convertToEntityAttribute(Timestamp value) {
		// The DateTime read back is in the JVM's default time zone, whatever zone was written.
		return value == null ? null : new DateTime(value.getTime());
	}
}
