/*
 * Request to close the recovery session with the given uuid, with a force flag; the setters chain.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CloseRequest extends Request {
    private String sessionUuid;
    private boolean force;
}
