package com.company.product.services.job.jobExecution.model;

public class JobExecutionSummary {
}
