package com.company.product.services.ransomware.scanserver;

public class ScanServerPaths {
}
