package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Answers from the installed licence, kept in the settings: "licensing.serial" (no serial means no
 * licence, and nothing is allowed), "licensing.maintenance.end" (ISO date) and, per property,
 * "licensing.property.NAME" (true/false); a property the licence does not name takes the caller's default.
 */
@Service
public class LicensingService {
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	public boolean canDo(LicensingConstants.PROPERTY property, boolean defaultValue) {
		if (getLicenseSerial() == null) {
			return false;
		}
		String value = settingsService.getValue("licensing.property." + property.name());
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public String getLicenseSerial() {
		return settingsService.getValue("licensing.serial");
	}

	public boolean isMaintenanceHasEnded() {
		String end = settingsService.getValue("licensing.maintenance.end");
		return getLicenseSerial() == null || end == null || LocalDate.parse(end).isBefore(LocalDate.now());
	}

	public SupportData getSupportData() {
		String serial = getLicenseSerial();
		return new SupportData(MultitenancyInfoService.getTenantIdentifier(), serial, serial != null, isMaintenanceHasEnded());
	}
}
