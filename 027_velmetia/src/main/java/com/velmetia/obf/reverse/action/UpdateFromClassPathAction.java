/*
 * For each selected diagram figure whose model element is a UML classifier, builds that
 * classifier's qualified name and searches for Java type declarations with exactly that name. Each
 * match becomes a FileModel. The search covers the Java project of the file that holds the
 * classifier's root package, or the whole workspace when no model file is found. Matches are
 * grouped by root package, and classifiers with no match are reported as warnings. If at least one
 * package collected files, a single parse operation built from the whole map is scheduled as a
 * background job through OperationJobs.
 */
package com.velmetia.obf.reverse.action;

import com.velmetia.codegen.util.Utility;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.handlers.AbstractDiagramHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.messages.ReverseMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.util.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Package;

public class UpdateFromClassPathAction
extends AbstractDiagramHandler {

    @Override
    public void executeOnEditor(ExecutionEvent event, DiagramEditor editor)
    throws ExecutionException {
        ErrorReporter reporter = ErrorReporter.getDefault();
        // Insertion order keeps root packages in the order their first matching classifier was
        // selected, and the parse operation receives them in that order.
        Map<Package, Collection<FileModel>> elementsMap = new LinkedHashMap<>();

        for (DiagramObject figure : getSelectedModels(event)) {

            Object modelElement = figure.getModelElement();

            // Any other model element is skipped without a report.
            if (modelElement instanceof Classifier) {
                Classifier classifierToUpdate = (Classifier) modelElement;
                Package umlPackage = ModelUtil.getRootPackage(classifierToUpdate);

                // A fresh list is used per classifier, and the requestor fills it during the
                // synchronous search below. The list itself may become the map value, so later
                // classifiers with the same root package append to it.
                List<FileModel> matches = new ArrayList<>();

                IJavaProject project = findJavaProject(umlPackage);
                // The true argument also brings projects referenced by the found project into the
                // scope.
                IJavaSearchScope scope =
                    project != null
                        ? SearchEngine.createJavaSearchScope(
                            new IJavaElement[] { project }, true)
                        : SearchEngine.createWorkspaceScope();

                try {
                    // The name is built with "." separators, and any "$" becomes "." so that a
                    // name such as "a.b.Outer$Inner" is searched as "a.b.Outer.Inner".
                    SearchPattern pattern =
                            SearchPattern.createPattern(
                                Utility.getQualifiedName(classifierToUpdate, umlPackage, ".").
                                    replaceAll("\\$", "."),
                                IJavaSearchConstants.TYPE,
                                IJavaSearchConstants.DECLARATIONS,
                                SearchPattern.R_EXACT_MATCH);

                    // The search completes before this call returns, with no progress monitor, so
                    // the list is complete when it is checked below.
                    new SearchEngine().search(
                        pattern,
                        new SearchParticipant[] {
                            SearchEngine.getDefaultSearchParticipant()
                        },
                        scope, new ClassPathSearchRequestor(matches, reporter),
                        null);

                } catch (CoreException ex) {
                    // A failed search aborts the whole command, and nothing collected for earlier
                    // classifiers gets scheduled.
                    throw new ExecutionException(ex.getMessage(), ex);
                }

                if (matches.isEmpty()) {
                    reporter.report(ReverseMessage.UPDATE_FROM_CLASSPATH_NOTHING_FOUND,
                        new Object[] { classifierToUpdate });

                } else {
                    // Merges this classifier's matches into the entry for its root package,
                    // creating the entry on first use.
                    Collection<FileModel> elements = elementsMap.get(umlPackage);

                    if (elements != null) {
                        elements.addAll(matches);

                    } else {
                        elementsMap.put(umlPackage, matches);
                    }
                }
            }
        }

        // When no selected classifier produced a match, no operation is scheduled at all.
        if (! elementsMap.isEmpty()) {
            UmlCommand.UmlCommandArguments reverseEngineeringOperation =
                    AbstractRoundTripOperation.buildParseOperation(elementsMap);

            OperationJobs.scheduleRequest(ReversePlugin.getDefault(),
                reverseEngineeringOperation);
        }
    }

    /**
     * Returns null when the manager service knows no model file for the package, which makes the
     * caller fall back to a workspace scope. Otherwise it returns the JDT handle for the file's
     * project.
     */
    private IJavaProject findJavaProject(Package p) {
        IFile res =
                UmlLabPlugin.getInstance().getManagerService().
                    getModelFile(p);

        if (res == null) {
            return null;
        }

        return JavaCore.create(res.getProject());
    }

    /**
     * Adds a FileModel per matched type declaration to the given list; matches it can't turn into
     * a file are reported, not thrown.
     */
    private final class ClassPathSearchRequestor
    extends SearchRequestor  {

        /**
         * Caller-owned list that receives one entry per accepted match.
         */
        private final List<FileModel> adapters;
        private final ErrorReporter reporter;

        private ClassPathSearchRequestor(List<FileModel> adapters,
                ErrorReporter reporter) {

            this.adapters = adapters;
            this.reporter = reporter;
        }

        @Override
        public void acceptSearchMatch(SearchMatch match)
        throws CoreException {
            Object element = match.getElement();

            if (element instanceof IType) {
                IJavaElement parent = ((IType) element).getParent();

                // A binary type found in a class file is adapted directly to a FileModel.
                if (parent instanceof IClassFile) {
                    IClassFile classFile = (IClassFile) parent;

                    FileModel adapter =
                        AdapterUtil.
                            getAdapter(
                                classFile, FileModel.class);

                    adapters.add(adapter);

                } else if (parent instanceof ICompilationUnit) {
                    ICompilationUnit cu  = (ICompilationUnit) parent;

                    IFile file =
                        AdapterUtil.getAdapter(cu, IFile.class);

                    FileModel adapter =
                        AdapterUtil.getAdapter(
                            file, FileModel.class);

                    adapters.add(adapter);

                } else {
                    // Any other parent, such as the declaring type of a member type, is reported
                    // as a warning rather than added.
                    reporter.report(
                        ReverseMessage.UPDATE_FROM_CLASSPATH_UNSUPPORTED_PARENT, new Object[] { parent });
                }

            } else {
                // Matches whose element is not a type are reported instead of added.
                reporter.report(
                    ReverseMessage.UPDATE_FROM_CLASSPATH_UNSUPPORTED_MATCH, new Object[] { element });
            }
        }
    }
}
