/*
 * Product details for a support bundle, set once through a constructor of 13 String arguments in
 * field order. Swapping two arguments still compiles but mixes up the values.
 */
package com.company.product.api.support.supportBundle;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SupportBundleProductVersion {
    private String websiteUrl;
    private String supportEmail;
    private String salesEmail;
    private String productUuid;
    private String updateCheckUrl;
    private String helpCenterUrl;
    private String company;
    private String productName;
    private String version;
    private String shortVersion;
    private String build;
    private String copyright;
    private String releaseDate;
}
