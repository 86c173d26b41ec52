package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

public class VirtualMachineServiceException {
}
