/*
 * Contract for collecting replication logs: a request holding a stop listener goes in, and the
 * gathered files, each tagged with its host, come out.
 */
package com.company.product.services.realtime;

import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;

public interface RealtimeReplicationLogsService {
    CollectLogResponse run(CollectLogRequest request) throws Exception;
}
