package com.company.product.services.job.run.jobRunner.thread.tasks;

public class JobRunTask {
}
