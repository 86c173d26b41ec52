package com.company.product.dto;

public class ImmutablePair {
}
