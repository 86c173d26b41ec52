package com.company.product.api.plugin.plugins.vcloud.job.backup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** What a vCloud VM backup keeps besides the disks: the networks of its NICs in order, and its metadata entries. */
@Data
public class VmMetadata {
	private List<String> nicNetworks = new ArrayList<>();
	private Map<String, String> metadata = new LinkedHashMap<>();
}
