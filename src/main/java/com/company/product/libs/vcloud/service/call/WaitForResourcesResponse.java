package com.company.product.libs.vcloud.service.call;

public class WaitForResourcesResponse {
}
