/*
 * Folder and file names used inside a support bundle: folders for state, events, databases,
 * attachments and remote tenants, and fixed file names for system, thread, task executor, client
 * and database error information.
 */
package com.company.product.api.support.supportBundle;

public class SupportBundleConstants {
    public static final String FOLDER_STATE = "state";
    public static final String FOLDER_EVENTS = "events";
    public static final String FOLDER_DATABASES = "databases";
    public static final String FOLDER_ATTACHMENTS = "attachments";
    public static final String FOLDER_REMOTE_TENANT = "remoteTenants";
    /**
     * Holds a {0} placeholder; MessageFormat.format with 3 gives events-3.json.
     */
    public static final String FILE_EVENT_INFO = "events-{0}.json";
    public static final String FILE_TASK_EXECUTOR_INFO = "taskExecutor.json";
    public static final String FILE_SYSTEM_INFO = "systemInfo.txt";
    public static final String FILE_THREAD_DUMP = "threadDump.txt";
    public static final String FILE_API_CLIENT_INFO = "apiClientInfo.txt";
    public static final String FILE_DB_ERROR = "error.txt";
}
