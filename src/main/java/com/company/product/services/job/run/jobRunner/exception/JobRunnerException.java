package com.company.product.services.job.run.jobRunner.exception;

public class JobRunnerException {
}
