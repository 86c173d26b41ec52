/*
 * Immutable item for listing: the fields of PathableRestorableItem plus a name.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RecoverableItemDto {
    private final String name;
    private final String path;
    private final boolean folder;
    private final long size;
    private final long modified;
}
