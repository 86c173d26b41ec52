/*
 * Mutable pair of a tenant identifier and a display name, with Lombok equals, hashCode and
 * toString.
 */
package com.company.product.services.multitenancy.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantInfo {
    private String identifier;
    private String name;
}
