package com.company.product.services.rts.rts.core;

public class RtsItemRecoveryServiceException {
}
