package com.company.product.api.plugin.plugins.vcloud.job.backup;

public class VmMetadata {
}
