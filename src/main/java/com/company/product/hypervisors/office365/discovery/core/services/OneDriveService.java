/*
 * Read-only OneDrive lookups shaped like ExchangeMailboxService. Each @Transactional method runs
 * in a read-only transaction, whose session getCurrentSession returns and which is set to manual
 * flush, so loaded entities are not written back.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OneDriveService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public OneDrive getByGuid(String guid) {
        // No match gives null from uniqueResult; more than one OneDrive with the same guid throws
        // NonUniqueResultException.
        return sessionFactory.getCurrentSession().createQuery("from OneDrive where guid = :guid", OneDrive.class)
                .setParameter("guid", guid).uniqueResult();
    }

    /**
     * Discovery item id of the account owning the backed-up source, or null when the source is not in the inventory.
     */
    @Transactional(readOnly = true)
    public Long detectSourceAccountByOneDriveId(Long oneDriveId) throws Office365DiscoveryServiceException {
        // Session.get yields null for an unknown id. For example, id 7 with no row, or a row whose
        // discoveryItem is null, both return null.
        OneDrive source = sessionFactory.getCurrentSession().get(OneDrive.class, oneDriveId);
        return source == null || source.getDiscoveryItem() == null ? null : source.getDiscoveryItem().getId();
    }
}
