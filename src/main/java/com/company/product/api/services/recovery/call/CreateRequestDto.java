/*
 * Request with chained setters naming what to recover: hypervisor and resource type, ids, an app
 * scan flag and app type, the proxy transporter vid and the encryption password id. The Boolean
 * and Long fields stay null when unset.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateRequestDto {
    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private Boolean appScan;
    private ApiConstants.RECOVERY_APP_TYPE appType;
    private String proxyTransporterVid;
    private Long spEncryptionPasswordId;
}
