/*
 * Plain holder with chained setters naming a site recovery action, its job and its run-script
 * details; it is not an entity.
 */
package com.company.product.services.job.management.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SiteRecoveryAction {
	private String name;
	private Job job;
	private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;
}
