package com.company.product.services.job.jobExecution.operations;

public class KillExpiredJobExecutionsOperation {
}
