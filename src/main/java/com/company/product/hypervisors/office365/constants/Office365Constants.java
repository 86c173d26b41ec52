/*
 * Office 365 resource types, each with a short code from getValue, such as "o365mb" for a mailbox.
 * Also lists the owner kinds stored on a mailbox.
 */
package com.company.product.hypervisors.office365.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class Office365Constants {
    @Getter
    @AllArgsConstructor
    public enum TYPE {
        OFFICE365_DISCOVERY_ITEM("o365di"),
        OFFICE365_EXCHANGE_MAILBOX("o365mb"),
        OFFICE365_TEAM("o365team"),
        OFFICE365_ONE_DRIVE("o365od"),
        OFFICE365_SHARE_POINT("o365sp");

        private final String value;
    }

    public enum OWNER_TYPE {
        USER,
        GROUP,
        SHARED
    }
}
