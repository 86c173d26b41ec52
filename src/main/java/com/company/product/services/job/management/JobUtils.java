package com.company.product.services.job.management;

public class JobUtils {
}
