package com.company.product.services.rts.rts.core.operations;

public class DiskMountListResultOperation {
}
