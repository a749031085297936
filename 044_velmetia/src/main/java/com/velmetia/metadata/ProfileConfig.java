/*
 * Read-only view of a profile's derived names, its stereotype, its template definitions and a
 * copy-contents flag, each also reachable through the generic getValue accessor.
 */
package com.velmetia.metadata;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.uml2.uml.Stereotype;

public interface ProfileConfig extends Reference<ProfileConfig> {

    public static final String UML_PROFILE_SUFFIX = ".profile.uml";
    public static final String UMLCD_PROFILE_SUFFIX = ".profile.umlcd";

    String getLanguageName();

    String getProfileName();

    String getRootPackageName();

    String getLowerCaseName();

    String getProcessedName();

    Stereotype getStereotype();

    XpandDefinition[] getDefinitions();

    boolean isCopyContents();

    String getProfilesKey();

}
