package com.company.product.services.job.run.jobRunner.reporting;

public class JobRunStatistics {
}
