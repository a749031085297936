/*
 * Finds the UML packages that have at least one registered code file outside a given file list,
 * runs a reverse roundtrip on each one it keeps, and later restores their layout. collectPackages
 * does its work at most once per instance. loadPackages only has packages to visit after
 * collectPackages has run.
 */
package com.velmetia.obf.config;

import com.velmetia.adapters.RoundtripLayoutHandler;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.CodeWritingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class PackageCollector {

    private final Set<org.eclipse.uml2.uml.Package> packages;
    private final RoundtripLayoutHandler loader = new RoundtripLayoutHandler();
    private final List<IFile> files;
    private boolean initialized;

    /**
     * A false control makes the collector start out initialized with an empty set, so
     * collectPackages returns at once and loadPackages does nothing. A true control keeps packages
     * in a LinkedHashSet, so each one is added only once and in the order it was found.
     */
    public PackageCollector(boolean control, List<IFile> files) {
        if (control) {
            this.packages = new LinkedHashSet<>();
            this.files = files;
        } else {
            this.initialized = true;
            this.packages = Collections.emptySet();
            this.files = null;
        }
    }

    public void collectPackages() {
        if (this.initialized)
            return;

        this.initialized = true;

        final CodeWritingManager registry = CodegenPlugin.getDefault().getCodeWritingManager();
        for (Iterator iterator = UmlLabPlugin.getInstance().getManagerService().getPackages().iterator(); iterator.hasNext();) {
            org.eclipse.uml2.uml.Package p = (org.eclipse.uml2.uml.Package) iterator.next();
            // The copy lets removeAll work without touching the registry's list. For example,
            // registered files {A, B} with the given list {A} leave {B}, so the package is kept;
            // with the list {A, B} nothing is left and it is skipped.
            List<IFile> files = new ArrayList(registry.getFiles(p));
            if (this.files != null) {
                files.removeAll(this.files);
            }
            if (files.isEmpty() == false) {
                this.loader.reverseRoundtrip(p);
                this.packages.add(p);
            }
        }
    }

    public void loadPackages(ErrorReporter reporter, IProgressMonitor monitor) {
        for (org.eclipse.uml2.uml.Package p : this.packages)
            this.loader.restoreLayout(p, false, false, reporter, monitor);
    }

}
