package com.company.product.services.ransomware.scanserver;

import com.company.product.services.deploy.smb.model.HostInfo;

/** Where things live on a scan server: the mounted volumes are under the agent folder. */
public class ScanServerPaths {
    public static String agentFolder(HostInfo hostInfo) {
        return hostInfo.getAgentFolder();
    }
}
