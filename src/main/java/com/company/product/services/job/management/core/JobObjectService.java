/*
 * Registers an empty Spring service bean with no members.
 */
package com.company.product.services.job.management.core;

import org.springframework.stereotype.Service;

@Service
public class JobObjectService {
}
