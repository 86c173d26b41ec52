/*
 * Immutable restorable item addressed by path, with a folder flag, size and modification time set
 * through the constructor.
 */
package com.company.product.api.plugin.features.itemrestore.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PathableRestorableItem {
    private final String path;
    private final boolean folder;
    private final long size;
    private final long modified;
}
