/*
 * Holds the fixed values shared by the SNMP integration: the MIB resource path and display-name
 * pattern, the single OID arcs for the tree and the event and product fields, the defaults for
 * transport, version, community and security, and the limits for failure counting and the trap
 * queue. There is no logic here. Because the primitives and Strings are compile-time constants
 * that Java inlines into callers, changing one needs callers recompiled.
 */
package com.company.product.services.util.expert.snmp.core;

public class SnmpIntegrationConstants {

    public static final String TRAPS_MIB_FILE = "snmp/traps.mib";
    /**
     * {0} is a positional placeholder in MessageFormat syntax, so formatting it with "x" yields
     * "x-traps.mib".
     */
    public static final String TRAPS_MIB_FILE_DISPLAY_PATTERN = "{0}-traps.mib";

    /**
     * Each of the following ints is one OID arc. Several equal 1 because they sit at different
     * levels of the tree, so they cannot stand in for one another.
     */
    public static final int ENTERPRISE_ID = 67409;
    public static final int DEPARTMENT_ID = 1;
    public static final int DEPARTMENT_ROOT = 1;
    public static final int PRODUCT_ROOT = 1;
    public static final int MODULE_IDENTITY = 1;
    public static final int EVENTS_ROOT = 2;
    public static final int EVENT_FIELDS_ROOT = 3;
    public static final int NOTIFICATIONS_PREFIX = 0;
    public static final int GENERIC_EVENT = 1;

    /**
     * The event field arcs 10–21 are contiguous and kept apart from the product arcs 50–52, so a
     * new field needs a number unused by either range.
     */
    public static final int EVENT_NAME = 10;
    public static final int EVENT_ID = 11;
    public static final int EVENT_ADDED = 12;
    public static final int EVENT_SEVERITY = 13;
    public static final int EVENT_TYPE = 14;
    public static final int EVENT_TENANT = 15;
    public static final int EVENT_JOB = 16;
    public static final int EVENT_JOB_EXECUTION = 17;
    public static final int EVENT_JOB_SCHEDULE = 18;
    public static final int EVENT_USER = 19;
    public static final int EVENT_TITLE = 20;
    public static final int EVENT_DESCRIPTION = 21;

    public static final int PRODUCT_COMPANY = 50;
    public static final int PRODUCT_NAME = 51;
    public static final int PRODUCT_VERSION = 52;

    public static final int DEFAULT_REQUEST_TIMEOUT = 1000;
    /**
     * 0 means a send gets one attempt and no retries.
     */
    public static final int DEFAULT_RETRY_COUNT = 0;

    public enum TRANSPORT {
        UDP,
        TCP,
        TLS
    }

    public enum VERSION {
        V2C,
        V3
    }

    public enum SECURITY_LEVEL {
        NOAUTH_NOPRIV,
        AUTH_NOPRIV,
        AUTH_PRIV
    }

    public enum AUTHENTICATION_PROTOCOL {
        NONE,
        MD5,
        HMAC128SHA224,
        HMAC192SHA256,
        HMAC256SHA384,
        HMAC384SHA512
    }

    public enum PRIVACY_PROTOCOL {
        NONE,
        DES,
        TRIPLEDES,
        AES128,
        AES192,
        AES265
    }

    public static final String DEFAULT_COMMUNITY_STRING = "public";
    public static final VERSION DEFAULT_VERSION = VERSION.V2C;
    public static final SECURITY_LEVEL DEFAULT_SECURITY_LEVEL =
            SECURITY_LEVEL.NOAUTH_NOPRIV;
    public static final AUTHENTICATION_PROTOCOL
            DEFAULT_AUTHENTICATION_PROTOCOL = AUTHENTICATION_PROTOCOL.NONE;
    public static final PRIVACY_PROTOCOL DEFAULT_PRIVACY_PROTOCOL =
            PRIVACY_PROTOCOL.NONE;
    /**
     * 162 is the standard SNMP trap port.
     */
    public static final int PORT_UDP = 162;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; the long literals keep the product in long
     * arithmetic.
     */
    public static final long FAILURE_WINDOW_MILLIS = 60L * 60L * 1000L;
    public static final int FAILURE_THRESHOLD = 3;
    public static final int TRAP_QUEUE_CAPACITY = 1000;
}
