package com.company.product.services.job.run.processing.action.jobObject.events;

public class EventError18 {
}
