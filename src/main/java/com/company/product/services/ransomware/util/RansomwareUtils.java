package com.company.product.services.ransomware.util;

public class RansomwareUtils {
}
