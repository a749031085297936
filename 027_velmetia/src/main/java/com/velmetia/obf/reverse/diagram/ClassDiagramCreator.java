/*
 * Creates one class diagram file per selected UML package, then opens and fills those diagrams
 * later on the display thread. collectPackages walks the model's containment tree and selects the
 * root plus packages that own types. createDiagrams runs a create command per package, stops at
 * the first cancelled result and returns the merged statuses. Opening editors and adding elements
 * is posted asynchronously, so it runs after createDiagrams returns, and its results are logged
 * through StatusLog instead of being returned. The package-to-file map is the only state the two
 * phases share.
 */
package com.velmetia.obf.reverse.diagram;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.commands.CreateClassDiagramCommand;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.types.TypeCollector;
import com.velmetia.obf.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

public class ClassDiagramCreator {

    /**
     * Only static methods are provided, so instances are never created.
     */
    private ClassDiagramCreator() {
    }

    public static IStatus createDiagrams(IFile sourceModelFile,
            final Package rootPackage,
            IPath destinationFolder, IProgressMonitor monitor,
            StatusLog reporter)
        throws OperationExecutor.OperationException {

        final OperationExecutor executor = OperationExecutor.getInstance();
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Passing false adds only each selected package itself, not its chain of enclosing
		// packages.
		Collection<Package> diagramPackages = collectPackages(rootPackage,
            false);

        // The budget is two units per package, and each create command consumes one child unit.
        SubMonitor progressMonitor =
            SubMonitor.convert(monitor, diagramPackages.size() * 2);

        // Aggregates the create statuses, and its severity rises to the worst merged status.
        MultiStatus ms = new MultiStatus("com.velmetia.codegen.reverse.ui",
            IStatus.OK, "Create Class Diagrams per UML Package.", null);

        final Map<Package, IFile> diagramFiles = new LinkedHashMap<Package, IFile>();

        for ( Package diagramPackage : diagramPackages ) {
            // The file name is derived from the package, the root package and the source model
            // file, then appended to the destination folder. getFile only yields a handle, so the
            // file need not exist yet.
            IFile destinationFile = root
                .getFile(destinationFolder.append(DiagramDialogs.buildDiagramFileName(
                    diagramPackage, rootPackage, sourceModelFile).toString()));

            // Only create the diagram files here; the editors are opened
            // afterwards for all collected files.
            IStatus status =
                executor.runOperation(new CreateClassDiagramCommand.CreateClassDiagramParameters(
                    sourceModelFile, destinationFile
                ), progressMonitor.newChild(1), reporter);

            ms.merge(status);

            // On cancel the loop stops before recording this package, so its diagram is never
            // opened, while diagrams created earlier still are.
            if (status.getSeverity() == IStatus.CANCEL) {
                break;
            }

            // A file is recorded even when its status is an error; only a cancel keeps it out.
            diagramFiles.put(diagramPackage, destinationFile);
        }

        // asyncExec queues this work for the display thread, so none of its results can reach the
        // returned MultiStatus.
        UmlLabPlugin.getStandardDisplay().asyncExec(new Runnable() {
                @Override
				public void run() {
                    // Collects the statuses of this phase, which are combined and logged once
                    // after the loop.
                    StatusLog runReporter =
                        StatusLog.createWithSeverityOf(StatusLog.getInstance());

                    // This phase reports no progress.
                    IProgressMonitor runMonitor =
                        new NullProgressMonitor();

                    // Open each created diagram and fill it with its package's contents.
                    Iterator<Map.Entry<Package, IFile>> entries =
                        diagramFiles.entrySet().iterator();

                    while (entries.hasNext()) {
                        Map.Entry<Package, IFile> entry = entries.next();

                        try {
                            final ClassDiagramEditor editor;

                            // The editor is opened by this id, and the result is cast to a class
                            // diagram editor. A null result skips filling that diagram.
                            editor = (ClassDiagramEditor)
                                DiagramUtils.openEditorForFile(entry.getValue(),
                                "com.velmetia.diagrams.classdiagram.gef.editors.Editor");

                            if (editor != null) {
                                final Package modelPackage = entry.getKey();
                                UiRunner.run(new Runnable() {
                                    @Override
									public void run() {
                                        if (modelPackage != null) {
                                            // Remember the package represented
                                            // by this diagram.
                                            editor.getDiagram().setModelElement(modelPackage);
                                        }
                                    }
                                }, "Setting Root Package.");

                                // Add the package's types and nested
                                // packages to the diagram.
                                List<EObject> typesAndPackages =
                                    new ArrayList<EObject>(100);

                                // Only the package's direct owned types and nested packages are
                                // gathered here, and TypeCollector derives the elements to add
                                // from them.
                                typesAndPackages.addAll(modelPackage.
                                    getOwnedTypes());

                                typesAndPackages.addAll(modelPackage.
                                    getNestedPackages());

                                Collection<Element> elements =
                                    TypeCollector.collect(typesAndPackages, true);

                                AddElementsCommand.AddElementsParameters command =
                                    new AddElementsCommand.AddElementsParameters(editor, elements, true);

                                // A failing add operation is logged, and the loop goes on with the
                                // next diagram.
                                runReporter.log(
                                    OperationExecutor.getInstance().runOperation(command, runMonitor, runReporter));
                            }

                        } catch (OperationExecutor.OperationException ex) {
                            // An exception for one diagram is logged and does not stop the
                            // remaining diagrams.
                            runReporter.log(ex.getStatus());
                        }
                    }

                    // The collected statuses are combined with OK and logged in one entry.
                    StatusLog.getInstance().logStatus(
                        runReporter.combine(Status.OK_STATUS));
                }
        });

        return ms;
    }

    private static Collection<Package> collectPackages(
			Package rootPackage, boolean partialModel) {
        Set<Package> result = new LinkedHashSet<Package>(20);

        // The walk always starts at the model's root package, even when a nested package was
        // passed in.
        Package root = ModelUtil.getRootPackage(rootPackage);

        Stereotype stereotype = root
            .getApplicableStereotype("UMLLabProfile::Reference");

        // If the root has no applicable reference stereotype, the empty set is returned and no
        // diagrams are created.
        if (stereotype == null) {
            return result;
        }

        // The root is always included first, even when it owns no types.
        result.add(root);

        // eAllContents excludes the root itself and visits the contents depth-first in containment
        // order.
        TreeIterator<EObject> contents = root.eAllContents();

        while (contents.hasNext()) {
            EObject object = contents.next();

            if (object instanceof Package) {
                Package diagramPackage = (Package) object;

                List<Type> ownedTypes = diagramPackage.getOwnedTypes();

                // Packages without owned types are not added, but they are still descended into.
                if (!ownedTypes.isEmpty()) {
                    // Skip packages whose first type carries the reference stereotype
                    Iterator<Type> types = ownedTypes.iterator();
                    // Only the first owned type is checked. For types [A, B] where only B is
                    // stereotyped, the package is kept. The continue also skips the pruning below,
                    // so nested packages under a skipped package are still visited.
                    if (types.hasNext()
                            && types.next().getStereotypeApplication(stereotype) != null) {
                        continue;
                    }

                    // The set removes duplicates, so shared ancestors from several packages appear
                    // once, root-first.
                    if (partialModel) {
                        // In case of a partial model, add the whole nesting hierarchy
                        final List<Package> nesting = new ArrayList<Package>(20);

                        // First create a list from the package up to the root
                        Package nestingRoot = diagramPackage;
                        while (nestingRoot != null) {
                            nesting.add(nestingRoot);
                            nestingRoot = nestingRoot.getNestingPackage();
                        }

                        // Reverse nesting to create diagrams in top-down order
                        Collections.reverse(nesting);

                        // And now add all packages
                        result.addAll(nesting);
                    } else {
                        // Otherwise only add the package itself
                        result.add(diagramPackage);
                    }
                }

                List<Package> nestedPackages =
                        diagramPackage.getNestedPackages();

                // Pruning here skips the package's types and other contents, since no package can
                // lie below it.
                if (nestedPackages.isEmpty()) {
                    contents.prune();
                }

            } else {
                // The contents of non-package objects are never visited.
                contents.prune();
            }
        }

        return result;
    }
}
