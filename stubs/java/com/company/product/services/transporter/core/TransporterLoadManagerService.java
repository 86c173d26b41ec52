// Stands in for the transporter load manager, which hands queued job load requests to the
// transporters (outside hosts); here it keeps the priority of each job's queued load request.
package com.company.product.services.transporter.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TransporterLoadManagerService {

	private final Map<Long, Integer> jobPriorities = new ConcurrentHashMap<>();

	public void updateJobPriorityToTransporterLoadRequest(Long jobId, Integer priority) {
		if (priority == null) {
			jobPriorities.remove(jobId);
		} else {
			jobPriorities.put(jobId, priority);
		}
	}
}
