/*
 * Asks to list a path of a recovery session with a folder or file filter and a children or
 * recursive mode; start and limit are boxed and may be null.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.services.flr.FlrConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListPathRequest extends Request {
    private String uuid;
    private String path;
    private FlrConstants.LIST_FILTER listFilter;
    private FlrConstants.LIST_MODE listMode;
    private Integer start;
    private Integer limit;
}
