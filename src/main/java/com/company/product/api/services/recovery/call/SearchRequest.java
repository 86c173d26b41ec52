/*
 * Request with chained setters to search a session under a path, narrowed by a typed data filter.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.ui.api.filter.TypedDataFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SearchRequest {
    private String sessionUuid;
    private String path;
    private TypedDataFilter filter;
}
