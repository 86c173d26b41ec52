package com.company.product.libs.vcloud.util;

public class VcloudDirectorConstants {
}
