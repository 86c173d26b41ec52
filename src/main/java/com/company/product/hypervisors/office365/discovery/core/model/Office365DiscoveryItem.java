/*
 * Entity in o365_discovery_item with an id and a name, referenced by mailbox, OneDrive, SharePoint
 * and team rows. The id has no generator, so it is set before saving.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "o365_discovery_item")
@Getter
@Setter
public class Office365DiscoveryItem implements Identifiable {
    @Id
    private Long id;
    private String name;
}
