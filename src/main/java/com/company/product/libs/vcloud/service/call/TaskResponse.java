package com.company.product.libs.vcloud.service.call;

import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;

import lombok.Getter;

/** What submitting an operation gave: a task to wait for, or the error that rejected it. */
@Getter
public class TaskResponse {
	private final Task task;
	private final TaskError taskError;

	private TaskResponse(Task task, TaskError taskError) {
		this.task = task;
		this.taskError = taskError;
	}

	public static TaskResponse of(Task task) {
		return new TaskResponse(task, null);
	}

	public static TaskResponse error(TaskError error) {
		return new TaskResponse(null, error);
	}

	public boolean isError() {
		return taskError != null;
	}

	public boolean isSuccess() {
		return task != null;
	}
}
