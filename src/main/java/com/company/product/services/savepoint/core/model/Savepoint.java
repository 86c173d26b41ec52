/*
 * JPA entity mapped to the savepoint table, keyed by a numeric id, with a uuid that must not be
 * null.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "savepoint")
@Getter
@Setter
public class Savepoint implements Identifiable {
    @Id
    private Long id;
    @Column(nullable = false)
    private String uuid;
    /**
     * getSavepoint compares this with a backup object's id to check that the savepoint belongs to
     * it.
     */
    private Long backupObjectSavepointId;
    private DateTime immutableExpired;
    private Long jobExecutionStepId;
}
