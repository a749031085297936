/*
 * Loads the licensing user-interface texts from a properties bundle into the public static String
 * fields of this class. The static initializer runs once, when the class is loaded, so every field
 * already holds its localized text at first access. Eclipse NLS pairs each field with the
 * properties key of exactly the same name. Renaming a field without renaming its key leaves that
 * field with a missing-message text from NLS instead of the bundle value.
 */
package com.velmetia.licensing.ui;

import org.eclipse.osgi.util.NLS;

public class LicensingMessages extends NLS {
	/**
	 * Base name handed to NLS, which resolves it to a messages.properties file and its locale
	 * variants such as messages_de.properties, choosing the best match for the running locale.
	 */
	private static final String bundleName = "com.velmetia.umllab.ui.licensing.messages"; //$NON-NLS-1$

	/**
	 * Each public static non-final String field is written once by NLS.initializeMessages; keep
	 * fields non-final, because NLS assigns them by reflection after class loading.
	 */
	public static String FloatingAskProlongationDialog_lblChooseAnAction_text;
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
	public static String UMLLabLicensing_issuedBy;
	public static String UMLLabLicensing_licenseConditionsNotAcceptedBody;
	public static String UMLLabLicensing_licenseConditionsNotAcceptedHeader;
	public static String UMLLabLicensing_LicenseSuff;
	public static String UMLLabLicensing_licenseInfo;
	public static String UMLLabLicensing_licenseTextKey;
	public static String UMLLabLicensing_licenseTextRef1;
	public static String UMLLabLicensing_marketplaceAnonymousTrialLicenseExpired;
	public static String UMLLabLicensing_marketplaceFloatingLimitExceeded;
	public static String UMLLabLicensing_marketplaceFloatingLimitExceededShort;
	public static String UMLLabLicensing_marketplaceLicenseAcquired;
	public static String UMLLabLicensing_marketplaceLicenseExpired;
	public static String UMLLabLicensing_marketplaceTrialLicenseExpired;
	public static String UMLLabLicensing_marketplaceNoValidLicense;
	public static String UMLLabLicensing_noValidLicenseAcademic;
	public static String UMLLabLicensing_noValidLicenseAcademicValidAlternative;
	public static String UMLLabLicensing_marketplaceRefreshLicenseInfo;
	public static String UMLLabLicensing_marketplaceUnlicensed;
	public static String UMLLabLicensing_noValidLicense;
	public static String UMLLabLicensing_openSignUpPage;
	public static String UMLLabLicensing_openSignUpPageError;
	public static String UMLLabLicensing_owner;
	public static String UMLLabLicensing_problemProlonging;
	public static String UMLLabLicensing_shopLink;
	public static String UMLLabLicensing_suggestionDefault;
	public static String UMLLabLicensing_suggestionHostUnreachable;
	public static String UMLLabLicensing_recentTermsUpdate;
	public static String UMLLabLicensing_marketplaceFloatingExpired;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(bundleName, LicensingMessages.class);
	}

	/**
	 * Private constructor blocks instantiation; callers read the static fields directly.
	 */
	private LicensingMessages() {}
}
