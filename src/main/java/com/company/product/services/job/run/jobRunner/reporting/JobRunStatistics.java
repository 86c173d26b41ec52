package com.company.product.services.job.run.jobRunner.reporting;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.joda.time.DateTime;

/** What a runner knows about the job it runs while it runs it. */
@Data
public class JobRunStatistics {
	private boolean dataCopyStarting;
	private boolean dataCopyInProgress;
	private boolean dataCopyFinished;
	private String finalJobDataCopyReport;
	private final List<String> jobLiveDataCopyReports = new ArrayList<>();
	private DateTime jobStarted;
	private String currentBottleneck;
}
