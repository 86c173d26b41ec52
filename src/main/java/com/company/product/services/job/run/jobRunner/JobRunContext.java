package com.company.product.services.job.run.jobRunner;

import com.company.product.services.job.management.core.model.Job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/** What the actions of one job run share: the job and the states they record, one per class. */
public class JobRunContext {
	@Getter
	private final Job job;
	private final Map<Class<?>, Object> actionStates = new ConcurrentHashMap<>();
	private volatile boolean stopped;

	public JobRunContext(Job job) {
		this.job = job;
	}

	/** Set when the run is asked to stop; long waits poll it. */
	public boolean isStopped() {
		return stopped;
	}

	public void stop() {
		stopped = true;
	}

	public <T> T getActionState(Class<T> type) {
		return type.cast(actionStates.get(type));
	}

	public void addActionState(Object state) {
		actionStates.put(state.getClass(), state);
	}
}
