/*
 * Product identity: company, name and version fixed at construction, the other descriptive fields
 * settable later; the updater compares version with the stored one.
 */
package com.company.product.services.util.version.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class ProductVersion {
	private final String company;
	private final String productName;
	private final String version;
	@Setter
	private String websiteUrl, supportEmail, salesEmail, productUuid, updateCheckUrl, helpCenterUrl, shortVersion, build, copyright, releaseDate;
}
