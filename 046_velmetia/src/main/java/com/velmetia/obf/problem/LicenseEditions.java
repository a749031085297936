package com.velmetia.obf.problem;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

/**
 * {@link LicenseEditions} maps license type ids to edition names for the UI.
 */
public class LicenseEditions {

    public static final String PROFESSIONAL_TYPE = "de.ixveza.umllab.pro";
    public static final String DESKTOP_TYPE = "de.ixveza.umllab.desktop";
    public static final String ACADEMIC_PERSONAL_TYPE = "de.ixveza.umllab.academic.personal";
    public static final String ACADEMIC_FLOATING_TYPE = "de.ixveza.umllab.academic.floating";

    /**
     * Returns the edition name for the license type of the given license, or the type id itself
     * if it is not a known edition.
     */
    public static String getEditionName(LicenseResponse license) {
        String typeId = license.getLicenseTypeId();
        // First match wins. The professional id may appear anywhere in the type id, the others
        // only as a prefix. For example, the desktop id plus any suffix still maps to Desktop
        // Edition.
        if (typeId.contains(PROFESSIONAL_TYPE)) {
            return "Professional Edition";
        } else if (typeId.startsWith(DESKTOP_TYPE)) {
            return "Desktop Edition";
        } else if (typeId.startsWith(ACADEMIC_PERSONAL_TYPE)) {
            return "Student Edition";
        } else if (typeId.startsWith(ACADEMIC_FLOATING_TYPE)) {
            return "Academic Edition";
        } else {
            return typeId;
        }
    }

}
