package com.company.product.api.services.recovery.dto;

public class OpenSessionResultDto {
}
