package com.company.product.services.job.executionStep;

public class JobExecutionStepService {
}
