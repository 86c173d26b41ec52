package com.company.product.libs.vcloud.service.exception;

public class VcloudDirectorIoException {
}
