/*
 * Mutable pair of a disk's UUID and name, with Lombok equality over both.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class VirtualMountDisk {
    private String uuid;
    private String name;
}
