/*
 * Base for model operations that act on a UML package together with a profile. Its argument type
 * carries both as final fields, set once in the constructor, for subclasses to read in doExecute.
 */
package com.velmetia.command;

import org.eclipse.uml2.uml.Profile;

public abstract class ProfileCommand<P extends ProfileCommand.ProfileArgs> extends ModelOperation<P> {

    protected ProfileCommand(String label, P parameters) {
        super(label, parameters);
    }

    public static abstract class ProfileArgs extends Arguments {

        public final org.eclipse.uml2.uml.Package umlPackage;

        public final Profile profile;

        public ProfileArgs(org.eclipse.uml2.uml.Package umlPackage, Profile p) {
            this.umlPackage = umlPackage;
            this.profile = p;
        }
    }

}
