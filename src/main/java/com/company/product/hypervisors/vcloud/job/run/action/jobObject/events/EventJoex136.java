package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

public class EventJoex136 {
}
