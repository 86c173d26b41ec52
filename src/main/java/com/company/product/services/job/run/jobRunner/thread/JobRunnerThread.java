package com.company.product.services.job.run.jobRunner.thread;

public class JobRunnerThread {
}
