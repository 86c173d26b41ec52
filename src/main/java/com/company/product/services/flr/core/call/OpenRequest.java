/*
 * Parameters for opening an item-recovery session: hypervisor type, user session, resource type
 * and id, spId, olrSupport and scan flags, application type, proxy transporter vid and encryption
 * password id.
 */
package com.company.product.services.flr.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OpenRequest {
    private CommonConstants.HvType hvType;
    private String userSessionId;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private boolean olrSupport;
    private boolean appScan;
    private FlrConstants.APP_TYPE applicationType;
    private String proxyTransporterVid;
    private Long savepointEncryptionPasswordId;
}
