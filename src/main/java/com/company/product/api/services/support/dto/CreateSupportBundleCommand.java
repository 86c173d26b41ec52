/*
 * Command for a support bundle. TARGET is FILE or EMAIL, and collection is MANUAL or AUTOMATIC. It
 * holds a start and end date with a time zone, a description, and flags for tenant logs, tenant
 * databases, repository metadata, the main database and remote collection.
 */
package com.company.product.api.services.support.dto;

import lombok.Data;
import org.joda.time.DateTime;

@Data
public class CreateSupportBundleCommand {
    public enum TARGET { FILE, EMAIL }

    public enum COLLECT_SUPPORT_OPTION { MANUAL, AUTOMATIC }

    private TARGET target;
    private COLLECT_SUPPORT_OPTION collectSupportOption;
    private DateTime startDate;
    private DateTime endDate;
    private String timezone;
    private String description;
    private boolean includeAllTenantLogs;
    private boolean includeAllTenantDatabases;
    private boolean includeRepositoryMetadata;
    private boolean includeMainDatabase;
    private boolean remoteCollect;
}
