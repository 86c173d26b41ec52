/*
 * Request to refresh a single discovery item; the setter returns the request for chaining.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RefreshRequest extends AbstractRequest {
	private DiscoveryItem discoveryItem;
}
