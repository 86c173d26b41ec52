package com.company.product.services.group.group.model;

public class Group {
}
