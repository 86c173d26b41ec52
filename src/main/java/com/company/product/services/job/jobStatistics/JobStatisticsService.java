package com.company.product.services.job.jobStatistics;

public class JobStatisticsService {
}
