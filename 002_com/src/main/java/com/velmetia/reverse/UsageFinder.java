/*
 * Finds, in one Java source file, each name whose binding resolves to a declaration in a source
 * file and records it as a usage of that declaration. collectUsages turns the file into a
 * compilation unit, parses it with bindings resolved, and walks the tree with a visitor whose
 * visit methods pass a node and its binding to recordUsage. That method finds the declaring file
 * and name offset and appends a Usage to the caller's map under that Declaration. getUsageSpecs
 * separately lists the usage kinds this provider supports.
 */
package com.velmetia.reverse;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.language.Declaration;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.Usage;
import com.velmetia.language.UsagesProvider;
import com.velmetia.usages.UsageSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.internal.core.BinaryMember;

/**
 * Finder for IJavaElements according to the JDT model. It will parse
 * compilation units according to the JLS3 standard.
 */
public class UsageFinder implements UsagesProvider {

    /**
     * Built on the first getUsageSpecs call and returned as is afterwards.
     */
    private List<UsageSpec> usageKinds;

    @Override
    public List<UsageSpec> getUsageSpecs() {
        if (usageKinds != null) {
            return usageKinds;
        }
        synchronized (this) {
            // Fills a new list of the seven kinds in fixed order and stores it only once complete.
            List<UsageSpec> list = new ArrayList<UsageSpec>();
            list.add(UsageKind.OPERATION);
            list.add(UsageKind.OPERATION_PARAMETER);
            list.add(UsageKind.PROPERTY_ACCESSOR_1);
            list.add(UsageKind.PROPERTY_ACCESSOR_2);
            list.add(UsageKind.PROPERTY_ACCESSOR_3);
            list.add(UsageKind.TYPE);
            list.add(UsageKind.QUALIFIED_TYPE);
            usageKinds = list;
        }
        return usageKinds;
    }

    @Override
    public void collectUsages(final IFile sourceFile, final Map<Declaration, List<Usage>> usages,
            final TargetLanguage infoProvider, IProgressMonitor monitor, final ErrorReporter reporter) {
        // Files whose name does not end in ".java" are skipped without any report.
        if (!sourceFile.getName().endsWith(".java")) {
            // we don't care about other types of files
            return;
        }

        IJavaElement javaElem = JavaCore.create(sourceFile);

        // A file JavaCore cannot map to a compilation unit is reported with the file as argument;
        // a unit that does not exist returns silently.
        if (!(javaElem instanceof ICompilationUnit)) {
            reporter.report(ReverseMessage.FAILURE_CONVERTING_TO_COMPILATION_UNIT, new Object[] { sourceFile });
            return;
        }

        final ICompilationUnit cu = (ICompilationUnit) javaElem;
        if (!cu.exists()) {
            return;
        }

        CompilationUnit cUnit;
        try {
            // Cancelling through the monitor stops the parse and leaves this file with no recorded
            // usages.
            cUnit = parseCompilationUnit(cu, monitor);
        } catch (OperationCanceledException e) {
            return;
        }

        cUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(MethodDeclaration node) {
                // A constructor's name is recorded against its declaring class, so constructor
                // declarations count as usages of the type; the same name is also visited as a
                // SimpleName bound to the constructor, which recordUsage drops as a declaration.
                if (node.isConstructor()) {
                    IMethodBinding methBinding = node.resolveBinding();
                    if (methBinding != null) {
                        ITypeBinding binding = methBinding.getDeclaringClass();
                        try {
                            recordUsage(node.getName(), binding);
                        } catch (JavaModelException e) {
                            reporter.reportError(ReverseMessage.JAVA_MODEL_EXCEPTION, e);
                        }
                    }
                }
                return super.visit(node);
            }

            @Override
            public boolean visit(QualifiedName node) {
                try {
                    recordUsage(node, node.resolveBinding());
                } catch (JavaModelException e) {
                    reporter.reportError(ReverseMessage.JAVA_MODEL_EXCEPTION, e);
                }
                // Returning true lets the walk go on into the qualifier and the last simple name,
                // so those parts are recorded as well as the whole qualified name.
                return true;
            }

            @Override
            public boolean visit(SimpleName node) {
                IBinding binding = node.resolveBinding();
                if (binding != null) {
                    try {
                        recordUsage(node, binding);
                    } catch (JavaModelException e) {
                        reporter.reportError(ReverseMessage.JAVA_MODEL_EXCEPTION, e);
                    }
                }
                return super.visit(node);
            }

            private void recordUsage(ASTNode node, IBinding binding) throws JavaModelException {
                if (binding == null) {
                    return;
                }

                IJavaElement javaElement;
                try {
                    // The exception thrown below is caught and reported by the calling visit
                    // method, so one failing binding does not end the walk.
                    javaElement = binding.getJavaElement();
                } catch (NullPointerException e) {
                    // resolving the element of a binding may fail with an NPE;
                    // report it as a model exception instead
                    throw new JavaModelException(e, 1005);
                }
                if (javaElement instanceof BinaryMember) {
                    // for now, we ignore binary references
                    return;
                }
                int nameStart;
                // Only members, parameters and type parameters get a name offset; other local
                // variables and any other element end the method here.
                if (javaElement instanceof IMember) {
                    nameStart = ((IMember) javaElement).getNameRange().getOffset();
                } else if ((javaElement instanceof ILocalVariable) && (binding instanceof IVariableBinding)) {
                    if (((IVariableBinding) binding).isParameter()) {
                        nameStart = ((ILocalVariable) javaElement).getNameRange().getOffset();
                    } else {
                        // not a parameter so we don't care about it
                        return;
                    }
                } else if (javaElement instanceof ITypeParameter) {
                    nameStart = ((ITypeParameter) javaElement).getNameRange().getOffset();
                } else {
                    return;
                }

                // A resource that is not a file, or is null, is reported instead of recorded.
                IResource resource = javaElement.getResource();
                if (resource instanceof IFile) {
                    IFile file = (IFile) resource;
                    int startPosition = node.getStartPosition();
                    // A name at the declaration's own offset in the declaring file is the
                    // declaration itself and is skipped. With class Foo declared at offset 13 of
                    // A.java, "new Foo()" at offset 40 of B.java is stored as a Usage of B.java at
                    // 40 named "Foo" under Declaration(A.java, 13).
                    if ((nameStart != startPosition) || !file.equals(sourceFile)) {
                        if (!(node instanceof Name)) {
                            reporter.report(ReverseMessage.NO_AST_SIMPLE_NODE, new Object[] { node });
                            return;
                        }
                        // For a qualified name this is the dotted text, for a simple name just the
                        // identifier.
                        String name = ((Name) node).getFullyQualifiedName();

                        // Grouping relies on Declaration's equals and hashCode; a key's list is
                        // created on its first usage and appended to afterwards.
                        Declaration declaration = new Declaration(file, nameStart);
                        List<Usage> usageList = usages.get(declaration);
                        if (usageList == null) {
                            usageList = new ArrayList<Usage>();
                            usages.put(declaration, usageList);
                        }
                        Usage usage = new Usage(sourceFile, infoProvider, startPosition, name);
                        usageList.add(usage);
                    }
                } else {
                    reporter.report(ReverseMessage.IRESOURCE_REQUIRED, new Object[] { resource });
                }

            }
        });
    }

    private CompilationUnit parseCompilationUnit(ICompilationUnit cu, IProgressMonitor monitor) {
        // Bindings must be resolved; without them every resolveBinding call in the visitor returns
        // null and no usage is recorded.
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(cu);
        parser.setResolveBindings(true);
        return (CompilationUnit) parser.createAST(monitor);
    }
}
