package com.company.product.services.job.jobExecution;

public class JobProcessExecutionStepService {
}
