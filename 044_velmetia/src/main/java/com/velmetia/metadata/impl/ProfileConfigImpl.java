/*
 * Immutable profile configuration built in one of two ways: from a raw profile name, from which
 * every name is derived, or from an existing style source, whose stereotype supplies the names.
 * Both constructors store the language name, template definitions and copy-contents flag
 * unchanged, and getValue returns the object itself.
 */
package com.velmetia.metadata.impl;

import com.velmetia.obf.codestyle.WorkspaceUtils;
import com.velmetia.metadata.ProfileConfig;
import com.velmetia.obf.wizard.RedefineTemplatesPage;
import com.velmetia.profile.style.StyleProfileHelper;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.uml2.uml.Stereotype;

public class ProfileConfigImpl implements ProfileConfig {

    private final String languageName;
    private final String profileName;
    private final String rootPackageName;
    private final String lowerCaseName;
    private final String profilesKey;
    private final String processedName;
    private final Stereotype stereotype;
    private final XpandDefinition[] definitions;
    private final boolean copyContents;

    /**
     * With rawName "java", profileName becomes "JavaStyledElement", rootPackageName "javaStyle",
     * lowerCaseName "java" and profilesKey "JAVA_PROFILES"; a null rawName fails here with a
     * NullPointerException.
     */
    public ProfileConfigImpl(String rawName, String languageName, Stereotype stereotype, XpandDefinition[] definitions,
            boolean copyContents) {
        super();
        this.languageName = languageName;
        this.profileName = StyleProfileHelper.toStyledElementName(rawName);
        this.rootPackageName = StyleProfileHelper.toStyleName(rawName);
        // Case conversion uses the default locale, so the lower- and upper-case names can differ
        // between locales for some letters.
        this.lowerCaseName = rawName.toLowerCase();
        this.profilesKey = rawName.toUpperCase() + StyleProfileHelper.PROFILES_SUFFIX;
        this.processedName = WorkspaceUtils.capitalizeFirst(rawName);
        this.stereotype = stereotype;
        this.definitions = definitions;
        this.copyContents = copyContents;
    }

    /**
     * Names come from the style's stereotype: its own name, the name of the package that owns it,
     * and the style name. In this form profilesKey and processedName stay null, so callers of
     * those getters must handle null.
     */
    public ProfileConfigImpl(RedefineTemplatesPage.StyleSource style, String languageName, XpandDefinition[] definitions,
            boolean copyContents) {
        super();
        this.languageName = languageName;
        this.profileName = style.getStereotype().getName();
        this.rootPackageName = style.getStereotype().getPackage().getName();
        this.lowerCaseName = style.getStyleName();
        this.profilesKey = null;
        this.processedName = null;
        this.stereotype = style.getStereotype();
        this.definitions = definitions;
        this.copyContents = copyContents;
    }

    public ProfileConfig asProfileConfig() {
        return this;
    }

    @Override
    public String getLanguageName() {
        return languageName;
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getRootPackageName() {
        return rootPackageName;
    }

    @Override
    public String getLowerCaseName() {
        return lowerCaseName;
    }

    @Override
    public String getProfilesKey() {
        return profilesKey;
    }

    @Override
    public Stereotype getStereotype() {
        return stereotype;
    }

    @Override
    public XpandDefinition[] getDefinitions() {
        return definitions;
    }

    @Override
    public boolean isCopyContents() {
        return copyContents;
    }

    @Override
    public String getProcessedName() {
        return processedName;
    }

    @Override
    public ProfileConfig getValue() {
        return asProfileConfig();
    }

}
