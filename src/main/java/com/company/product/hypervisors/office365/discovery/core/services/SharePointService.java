/*
 * Looks up SharePoint inventory entities through the Hibernate session bound to the current Spring
 * transaction. Both methods run in read-only transactions. One finds a site by its site id. The
 * other maps a SharePoint row's primary key to the id of the discovery item that owns it.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SharePointService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public SharePoint getBySiteId(String siteId) {
        // uniqueResult gives null when no row has the site id, and Hibernate throws when more than
        // one row does.
        return sessionFactory.getCurrentSession().createQuery("from SharePoint where siteId = :siteId", SharePoint.class)
                .setParameter("siteId", siteId).uniqueResult();
    }

    /**
     * Discovery item id of the account owning the backed-up source, or null when the source is not in the inventory.
     */
    @Transactional(readOnly = true)
    public Long detectSourceAccountBySharePointId(Long sharePointId) throws Office365DiscoveryServiceException {
        // Session.get returns null when no row has this primary key, so an unknown id gives null
        // rather than an exception.
        SharePoint source = sessionFactory.getCurrentSession().get(SharePoint.class, sharePointId);
        // A row that exists but has no discovery item linked also gives null.
        return source == null || source.getDiscoveryItem() == null ? null : source.getDiscoveryItem().getId();
    }
}
