/*
 * Mailbox row of o365_mailbox with its guid, owner type and owning discovery item.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "o365_mailbox")
@Getter
@Setter
public class ExchangeMailbox {
    @Id
    private Long id;
    private String guid;
    /**
     * STRING stores USER, GROUP or SHARED as text. Reordering OWNER_TYPE keeps stored rows valid,
     * but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private Office365Constants.OWNER_TYPE ownerType;
    @ManyToOne
    private Office365DiscoveryItem discoveryItem;
}
