/*
 * Object in a failback action: its source, the savepoint and credentials to use, the target
 * placement vids, and component mappings that start as an empty list.
 */
package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SiteRecoveryFailbackActionDetailsObjectDto {
	private String sourceVid;
	private String savepointVid;
	private String credentialVid;
	private String reipCredentialVid;
	private String targetVid;
	private String targetLuVid;
	private String targetStorageVid;
	private String targetVpcVid;
	private String targetKeyPairVid;
	private List<ComponentMappingDto> mappings = new ArrayList<>();
}
