package com.company.product.services.job.executionStep.model;

public class JobExecutionStep {
}
