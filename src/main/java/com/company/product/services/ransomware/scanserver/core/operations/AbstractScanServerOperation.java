package com.company.product.services.ransomware.scanserver.core.operations;

public abstract class AbstractScanServerOperation {
}
