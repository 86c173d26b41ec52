package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

public abstract class AbstractVcloudVmImportAction {
}
