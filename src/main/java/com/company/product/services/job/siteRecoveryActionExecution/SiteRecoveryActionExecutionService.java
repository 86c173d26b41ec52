package com.company.product.services.job.siteRecoveryActionExecution;

public class SiteRecoveryActionExecutionService {
}
