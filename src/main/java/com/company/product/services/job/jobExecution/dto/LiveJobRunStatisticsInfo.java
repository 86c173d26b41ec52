/*
 * Holds a snapshot of a running job's data copy: its phase flags, live and final reports, start
 * time and current bottleneck, with chained setters.
 */
package com.company.product.services.job.jobExecution.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class LiveJobRunStatisticsInfo {
	private boolean dataCopyFinished;
	private boolean dataCopyInProgress;
	private boolean dataCopyStarting;
	private String finalJobDataCopyReport;
	private List<String> jobLiveDataCopyReports;
	private DateTime jobStarted;
	private String currentBottleneck;
}
