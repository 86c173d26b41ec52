package com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp;

public class ImportVmIntoExistingVAppRequest {
}
