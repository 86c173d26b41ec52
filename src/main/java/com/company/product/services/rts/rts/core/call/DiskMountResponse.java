package com.company.product.services.rts.rts.core.call;

public class DiskMountResponse {
}
