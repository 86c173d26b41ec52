package com.company.product.libs.vcloud.service.exception;

import java.io.IOException;

import lombok.Getter;

/** vCloud Director answered a call with an error; statusCode is its HTTP status. */
@Getter
public class VcloudDirectorIoException extends IOException {
	private final int statusCode;

	public VcloudDirectorIoException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}
}
