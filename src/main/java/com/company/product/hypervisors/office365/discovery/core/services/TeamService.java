/*
 * Looks up Team inventory entities through the Hibernate session of the current Spring
 * transaction. Both methods run in read-only transactions. One finds a team by its guid. The other
 * maps a Team row's primary key to the id of its owning discovery item.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Team;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public Team getByGuid(String guid) {
        // uniqueResult gives null when no team has the guid, and Hibernate throws when several do.
        return sessionFactory.getCurrentSession().createQuery("from Team where guid = :guid", Team.class)
                .setParameter("guid", guid).uniqueResult();
    }

    /**
     * Discovery item id of the account owning the backed-up source, or null when the source is not in the inventory.
     */
    @Transactional(readOnly = true)
    public Long detectSourceAccountByTeamId(Long teamId) throws Office365DiscoveryServiceException {
        // Session.get returns null for an unknown primary key instead of throwing.
        Team source = sessionFactory.getCurrentSession().get(Team.class, teamId);
        // A team without a linked discovery item also yields null.
        return source == null || source.getDiscoveryItem() == null ? null : source.getDiscoveryItem().getId();
    }
}
