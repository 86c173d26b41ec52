package com.company.product.libs.vcloud.model;

public class VAppDetails {
}
