/*
 * Enums for the recovery API: application type, operation state, and how a recovery listing
 * filters items and walks folders.
 */
package com.company.product.api.constants;

public class ApiConstants {
    public enum RECOVERY_APP_TYPE {
        EXCHANGE,
        O365_GROUP,
        O365_TEAMS,
        ONE_DRIVE,
        SHARE_POINT,
        FILE_SYSTEM
    }

    public enum RECOVERY_OPERATION_STATE {
        RUNNING,
        DONE,
        FAILED
    }

    public enum RECOVERY_LIST_FILTER {
        NORMAL,
        FOLDERS,
        FILES
    }

    public enum RECOVERY_LIST_MODE {
        CHILDREN,
        RECURSIVE
    }
}
