/*
 * Immutable listing under a path: its items, a total kept apart from the list's size, and a view
 * type.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class FlrListDto<T> {
    private final String path;
    private final List<T> items;
    private final int total;
    private final String viewType;
}
