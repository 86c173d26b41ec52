package com.company.product.libs.vcloud.service.call.composeVApp;

public class RecomposeVAppRequest {
}
