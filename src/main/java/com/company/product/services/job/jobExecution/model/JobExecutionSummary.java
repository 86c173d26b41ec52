/*
 * Persists the counters and progress of one execution, reached through the execution's summary
 * link. Counters start at zero. Two element collections hold the source and target nodes used,
 * each in its own table keyed by the summary id.
 */
package com.company.product.services.job.jobExecution.model;

import jakarta.persistence.*;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Counters and progress of one execution; progress runs from 0 to 10000. */
@Entity
@Table(name = "JobExecutionSummaries")
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionSummary {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private Boolean scheduledRun = false;
	private String scheduleName;
	private Integer vmPlannedCount = 0;
	private Integer vmOkCount = 0;
	private Integer vmFailedCount = 0;
	private Integer vmSkippedCount = 0;
	private Integer vmStoppedCount = 0;
	private Integer vmWaitingCount = 0;
	/**
	 * On the 0 to 10000 scale, a value of 2550 means 25.5 percent.
	 */
	private Integer progress = 0;
	private Long dataTransferred = 0L;
	private Long dataTransferredUncompressed = 0L;
	/**
	 * duration and speed have no initial value and stay null until set, unlike the counters.
	 */
	private Long duration;
	private Long speed;
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "JobExecutionSourceNodes", joinColumns = @JoinColumn(name = "summaryId"))
	@Column(name = "node")
	private List<String> usedSourceNodes = new ArrayList<>();
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "JobExecutionTargetNodes", joinColumns = @JoinColumn(name = "summaryId"))
	@Column(name = "node")
	private List<String> usedTargetNodes = new ArrayList<>();
}
