/*
 * Request carrying the savepoint UUID to open, plus the stop and async flags from Request.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FlrOpenRequest extends Request {
    private final String savepointUuid;
}
