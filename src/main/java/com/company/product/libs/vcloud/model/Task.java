package com.company.product.libs.vcloud.model;

import lombok.Data;
import lombok.experimental.Accessors;

/** A vCloud Director task: its status is one of the TASK_RESULT keys; error is set when it failed. */
@Data
@Accessors(chain = true)
public class Task {
	private String id;
	private String operation;
	private String ownerUuid;
	private String status;
	private TaskError error;
}
