package com.company.product.services.rts.rts.core.model;

public class DiskMountSessionContext {
}
