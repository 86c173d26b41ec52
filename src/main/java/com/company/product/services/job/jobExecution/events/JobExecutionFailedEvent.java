package com.company.product.services.job.jobExecution.events;

public class JobExecutionFailedEvent {
}
