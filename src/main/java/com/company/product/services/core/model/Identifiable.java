package com.company.product.services.core.model;

/** An entity with a database id; its vid is built from the type and this id. */
public interface Identifiable {
	java.io.Serializable getId();
}
