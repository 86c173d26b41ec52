package com.company.product.services.job.jobExecution.dto;

public class JobExecutionInfo {
}
