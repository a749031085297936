/*
 * Holds the localized strings for the licensing UI. When the class is first loaded, NLS fills each
 * public static String field from the bundle key with the same name, and a field whose key is
 * missing gets an NLS placeholder message instead of null.
 */
package com.velmetia.umllab.ui.licensing;

import org.eclipse.osgi.util.NLS;

public class LicensingMessages extends NLS {
    /**
     * Base name of the properties bundle. Renaming it, or any field below, needs the matching
     * change in the properties file, or the field loses its text.
     */
    private static final String BUNDLE_NAME = "com.velmetia.umllab.ui.licensing.messages"; //$NON-NLS-1$

    public static String UMLLabLicensing_aboutToExpire;

    public static String UMLLabLicensing_askProlong;

    public static String UMLLabLicensing_askProlongKeepOption;

    public static String UMLLabLicensing_askProlongLongtermOption;

    public static String UMLLabLicensing_askProlongReturnOption;
    
    public static String UMLLabLicensing_askProlongTitle;

    public static String UMLLabLicensing_cannotRetrieve;

    public static String UMLLabLicensing_causeMsg;

    public static String UMLLabLicensing_errorProlonging;

    public static String UMLLabLicensing_hasExpired;

    public static String UMLLabLicensing_LicenseSuff;

    public static String UMLLabLicensing_issuedBy;

    public static String UMLLabLicensing_licenseInfo;

    public static String UMLLabLicensing_licenseTextKey;

    public static String UMLLabLicensing_licenseTextRef1;

    public static String UMLLabLicensing_noValidLicense;

    public static String UMLLabLicensing_owner;

    public static String UMLLabLicensing_problemProlonging;

    public static String UMLLabLicensing_shopLink;

    public static String UMLLabLicensing_suggestionDefault;

    public static String UMLLabLicensing_suggestionHostUnreachable;

    public static String FloatingAskProlongationDialog_lblChooseAnAction_text;

    public static String UMLLabLicensing_recentTermsUpdate;

    static {
        // Initialize resource bundle.
        NLS.initializeMessages(BUNDLE_NAME, LicensingMessages.class);
    }

    /**
     * Private because the class is used only through its static fields.
     */
    private LicensingMessages() {
    }
}
