package com.company.product.services.job.management.core.model;

public class JobScheduleProperties {
}
