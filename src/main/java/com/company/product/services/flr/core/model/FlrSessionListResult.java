/*
 * One path's listing from a recovery session, flagged as search or not; FlrUtils pages plain
 * listings and filters search results by item type.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class FlrSessionListResult extends Result {
    private final String path;
    private final boolean search;
    private final List<PathableRestorableItem> items;
}
