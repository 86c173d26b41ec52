package com.company.product.services.job.siteRecoveryActionExecution.model;

public class SiteRecoveryActionItemExecution {
}
