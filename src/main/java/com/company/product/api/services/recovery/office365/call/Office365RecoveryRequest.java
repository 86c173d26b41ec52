/*
 * Request with chained setters to recover paths of a session into a target account and folder.
 */
package com.company.product.api.services.recovery.office365.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

@Getter
@Setter
@Accessors(chain = true)
public class Office365RecoveryRequest {
    private String sessionUuid;
    private List<String> paths;
    private String targetAccount;
    private String targetFolder;
}
