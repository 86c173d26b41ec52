/*
 * Path of the licensing file inside the bundle's state folder, which comes out as
 * state/licensing.txt.
 */
package com.company.product.api.support.supportBundle;

public class LicensingInfoMetadata {
    public static final String TARGET_FILE = SupportBundleConstants.FOLDER_STATE + "/licensing.txt";
}
