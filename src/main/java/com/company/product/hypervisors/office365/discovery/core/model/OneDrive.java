/*
 * Entity in o365_one_drive with a guid and a many-to-one link to its discovery item.
 * OneDriveService finds it by guid or by id.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "o365_one_drive")
@Getter
@Setter
public class OneDrive {
    @Id
    private Long id;
    private String guid;
    @ManyToOne
    private Office365DiscoveryItem discoveryItem;
}
