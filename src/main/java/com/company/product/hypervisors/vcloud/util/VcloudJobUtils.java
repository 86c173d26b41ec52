package com.company.product.hypervisors.vcloud.util;

import com.company.product.services.job.management.core.model.SourceObject;

public class VcloudJobUtils {
	/** The VDC storage profile a recovered VM goes to. */
	public static String resolveStorageVidBySourceObject(SourceObject sourceObject) {
		return sourceObject.getTargetStorageVid();
	}

	/** Drops the "[ request id ]" prefix vCloud Director puts before its error texts. */
	public static String fixErrorMessage(String message) {
		return message == null ? null : message.replaceFirst("^\\s*\\[[^\\]]*\\]\\s*", "").trim();
	}
}
