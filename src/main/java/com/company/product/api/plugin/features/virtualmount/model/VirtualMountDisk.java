package com.company.product.api.plugin.features.virtualmount.model;

public class VirtualMountDisk {
}
