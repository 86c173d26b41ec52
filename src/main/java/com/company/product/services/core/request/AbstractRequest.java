package com.company.product.services.core.request;

public class AbstractRequest {
}
