/*
 * Enumerations for item recovery: application types, operation states, listing filters and modes,
 * and view types.
 */
package com.company.product.services.flr;

public class FlrConstants {
    public enum APP_TYPE {
        EXCHANGE,
        O365_GROUP,
        O365_TEAMS,
        ONE_DRIVE,
        SHARE_POINT,
        FILE_SYSTEM
    }

    public enum OPERATION_STATE {
        RUNNING,
        DONE,
        FAILED
    }

    public enum LIST_FILTER {
        /**
         * In FlrUtils.wrapListResult, NORMAL keeps folders and files alike.
         */
        NORMAL,
        FOLDERS,
        FILES
    }

    public enum LIST_MODE {
        CHILDREN,
        RECURSIVE
    }

    public enum RECOVERY_VIEW_TYPE {
        FILE_SYSTEM_TREE
    }
}
