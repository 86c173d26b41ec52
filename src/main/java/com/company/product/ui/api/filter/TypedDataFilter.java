/*
 * Text filter with a paging start and count; each setter returns the filter, so calls chain.
 */
package com.company.product.ui.api.filter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TypedDataFilter {
    private String text;
    private int start;
    private int count;
}
