package com.company.product.services.ransomware.scanserver.core.call;

public class MountDiskResponse {
}
