package com.company.product.services.hypervisor.core.call;

public class RefreshRequest {
}
