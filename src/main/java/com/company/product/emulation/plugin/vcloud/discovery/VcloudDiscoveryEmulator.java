package com.company.product.emulation.plugin.vcloud.discovery;

public class VcloudDiscoveryEmulator {
}
