package com.company.product.services.job.jobExecution.exceptions;

public class JobExecutionServiceException {
}
