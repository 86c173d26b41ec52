package com.company.product.services.hypervisor.core;

public class HypervisorDiscoveryServiceException {
}
