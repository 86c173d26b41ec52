/*
 * Mutable description of a support bundle with chained setters: identity and name, contact
 * addresses, description, format version, product version, multitenancy flag, creation time,
 * license serial, automatic flag, deployment UUID and maintenance validity.
 */
package com.company.product.api.support.supportBundle;

import lombok.Data;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class SupportBundleMetadata {
    private String uuid;
    private String name;
    private String backEmail;
    private String globalFromEmail;
    private String description;
    private int version;
    private SupportBundleProductVersion productVersion;
    private boolean multitenancyEnabled;
    private DateTime created;
    private String licenseSerial;
    private boolean automatic;
    private String deploymentUuid;
    private boolean maintenanceIsValid;
}
