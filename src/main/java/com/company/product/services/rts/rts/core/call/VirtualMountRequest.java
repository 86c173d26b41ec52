/*
 * Chainable bean naming the savepoint whose disks get a session; the open operation reads spId and
 * async and keeps the whole request in the session context.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountRequest {
    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private boolean malwareScanSession;
    private boolean async;
}
