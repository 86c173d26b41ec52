/*
 * Read-only mailbox lookups through sessionFactory.getCurrentSession(), which works only inside
 * the transaction each @Transactional method opens.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExchangeMailboxService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public ExchangeMailbox getMailboxByGuid(String guid) {
        // uniqueResult gives null when no mailbox has the guid, and throws
        // NonUniqueResultException when two or more do.
        return sessionFactory.getCurrentSession().createQuery("from ExchangeMailbox where guid = :guid", ExchangeMailbox.class)
                .setParameter("guid", guid).uniqueResult();
    }

    /**
     * Discovery item id of the account owning the backed-up source, or null when the source is not in the inventory.
     */
    @Transactional(readOnly = true)
    public Long detectSourceAccountByMailboxId(Long mailboxId) throws Office365DiscoveryServiceException {
        // Session.get returns null for an unknown id instead of throwing. A found mailbox whose
        // discovery item is null also gives null, so a caller cannot tell the two cases apart.
        ExchangeMailbox source = sessionFactory.getCurrentSession().get(ExchangeMailbox.class, mailboxId);
        return source == null || source.getDiscoveryItem() == null ? null : source.getDiscoveryItem().getId();
    }
}
