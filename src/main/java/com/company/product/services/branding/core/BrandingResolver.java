/*
 * Spring component that returns VersionService's product version unchanged through a static call.
 */
package com.company.product.services.branding.core;

import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import org.springframework.stereotype.Component;

@Component
public class BrandingResolver {
    public static ProductVersion getApplicationProductVersion() {
        return VersionService.getProductVersion();
    }
}
