package com.company.product.services.hypervisor.interfaces.storage;

/** Something a job can write its data to. */
public interface StorageType {
}
