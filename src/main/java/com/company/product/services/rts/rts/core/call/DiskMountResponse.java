package com.company.product.services.rts.rts.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Result of mounting disks on an agent; diskNames maps each mounted volume's mount path to its disk's name. */
@Getter
@Setter
@Accessors(chain = true)
public class DiskMountResponse {
    private boolean failed;
    private String reason;
    private String log;
    private List<String> volumes;
    private Map<String, String> diskNames = new LinkedHashMap<>();
}
