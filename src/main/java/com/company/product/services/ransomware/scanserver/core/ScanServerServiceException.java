package com.company.product.services.ransomware.scanserver.core;

public class ScanServerServiceException {
}
