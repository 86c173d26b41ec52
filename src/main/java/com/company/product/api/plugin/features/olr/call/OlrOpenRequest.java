/*
 * Open request of the same shape as FlrOpenRequest, built from a savepoint UUID alone.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;

public class OlrOpenRequest extends FlrOpenRequest {
    public OlrOpenRequest(String savepointUuid) {
        super(savepointUuid);
    }
}
