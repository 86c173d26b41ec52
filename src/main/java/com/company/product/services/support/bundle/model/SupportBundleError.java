/*
 * An error of a support bundle, embedded in the owning entity's table as the enum name in
 * error_type and a message of up to 4000 characters.
 */
package com.company.product.services.support.bundle.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class SupportBundleError {
    public enum TYPE { GENERIC }

    @Enumerated(EnumType.STRING)
    @Column(name = "error_type")
    private TYPE type;
    @Column(name = "message", length = 4000)
    private String message;
}
