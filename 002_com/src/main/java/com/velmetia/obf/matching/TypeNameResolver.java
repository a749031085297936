/*
 * Resolves type names for one Java source file in the workspace. resolve parses the file with JDT,
 * with bindings, and walks the tree with a visitor that turns each distinct type binding into a
 * Match, which holds a "::"-separated name and a UML metaclass. The visitor files each Match under
 * every name by which that type can be written from within the file. When any name leads to more
 * than one type, the weights in every list of several matches are split evenly. resolveCandidates
 * then looks names up in this index, so it needs a successful resolve since the last reset.
 */
package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.UMLPackage;

import com.velmetia.obf.matching.QualifiedNameResolver.Match;
import com.velmetia.reverse.ReverseMessage;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Helper to find all the types used in a Java source file, create an index (map)
 * of the names they can be referenced by and the types they represent, and use that index
 * to resolve type names.
 */
public class TypeNameResolver extends NullResolver {

    /**
     * Exact qualified names of types classed as UML data types rather than classes; they are
     * compared with the erased binding's qualified name, so generic arguments play no part.
     */
    private static final Set<String> VALUE_TYPE_NAMES = new LinkedHashSet<String>();

    static {
        VALUE_TYPE_NAMES.add("java.lang.Boolean");
        VALUE_TYPE_NAMES.add("java.lang.Byte");
        VALUE_TYPE_NAMES.add("java.lang.Character");
        VALUE_TYPE_NAMES.add("java.lang.Double");
        VALUE_TYPE_NAMES.add("java.lang.Float");
        VALUE_TYPE_NAMES.add("java.lang.Integer");
        VALUE_TYPE_NAMES.add("java.lang.Long");
        VALUE_TYPE_NAMES.add("java.lang.Short");
        VALUE_TYPE_NAMES.add("java.lang.String");
        VALUE_TYPE_NAMES.add("java.lang.Void");
        VALUE_TYPE_NAMES.add("java.math.BigDecimal");
        VALUE_TYPE_NAMES.add("java.math.BigInteger");
        VALUE_TYPE_NAMES.add("java.security.Timestamp");
        VALUE_TYPE_NAMES.add("java.sql.Date");
        VALUE_TYPE_NAMES.add("java.sql.Timestamp");
        VALUE_TYPE_NAMES.add("java.util.Calendar");
        VALUE_TYPE_NAMES.add("java.util.Date");
        VALUE_TYPE_NAMES.add("org.joda.time.DateTime");
        VALUE_TYPE_NAMES.add("org.joda.time.DateTimeZone");
        VALUE_TYPE_NAMES.add("org.joda.time.Days");
        VALUE_TYPE_NAMES.add("org.joda.time.Duration");
        VALUE_TYPE_NAMES.add("org.joda.time.Hours");
        VALUE_TYPE_NAMES.add("org.joda.time.Interval");
        VALUE_TYPE_NAMES.add("org.joda.time.LocalDate");
        VALUE_TYPE_NAMES.add("org.joda.time.LocalDateTime");
        VALUE_TYPE_NAMES.add("org.joda.time.Minutes");
        VALUE_TYPE_NAMES.add("org.joda.time.Months");
        VALUE_TYPE_NAMES.add("org.joda.time.Period");
        VALUE_TYPE_NAMES.add("org.joda.time.Seconds");
        VALUE_TYPE_NAMES.add("org.joda.time.TimeOfDay");
        VALUE_TYPE_NAMES.add("org.joda.time.Weeks");
        VALUE_TYPE_NAMES.add("org.joda.time.Years");
    }

    /**
     * One instance walks one compilation unit; the index it builds is only meaningful after the
     * walk has ended.
     */
    private static final class TypeNameCollector extends ASTVisitor {
        private static final String JAVA_LANG_PACKAGE = "java.lang";
        private final SubMonitor monitor;
        /**
         * Turns true once any name has a second match, and never goes back to false.
         */
        private boolean ambiguous;
        private final List<ImportDeclaration> imports = new ArrayList<ImportDeclaration>();
        /**
         * Keyed by the dotted Java qualified name, so a type met many times is processed only
         * once.
         */
        private final Map<String, Match> typesByName = new HashMap<String, Match>();
        /**
         * Maps each name by which a type can be referenced to the matches it may denote.
         */
        private final Map<String, List<Match>> namesIndex = new HashMap<String, List<Match>>();
        /**
         * Holds the binding of each type declaration being visited; its top is the innermost
         * enclosing type, and it is empty while imports are walked.
         */
        private final Stack<ITypeBinding> typeStack = new Stack<ITypeBinding>();

        private TypeNameCollector(SubMonitor monitor) {
            this.monitor = monitor;
        }

        /**
         * Once the monitor is cancelled, no further node is entered, so the walk winds down
         * without recording more types.
         */
        @Override
        public boolean preVisit2(ASTNode node) {
            return !monitor.isCanceled();
        }
        
        @Override
        public void endVisit(FieldDeclaration node) {
            // Each finished member uses one unit and then sets the remaining work back to ten, so
            // progress moves by a tenth of what is left without knowing the member count.
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }
        
        @Override
        public void endVisit(MethodDeclaration node) {
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }
        
        @Override
        public boolean visit(AnnotationTypeDeclaration node) {
            ITypeBinding t = node.resolveBinding();
            // Pushed before recordType so that the type counts as the current type while its own
            // names are checked; a null binding is pushed as well, which keeps each pop in
            // endVisit matched.
            typeStack.push(t);
            recordType(t);
            return true;
        }
        
        @Override
        public void endVisit(AnnotationTypeDeclaration node) {
            typeStack.pop();
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }

        @Override
        public boolean visit(EnumConstantDeclaration node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public void endVisit(EnumConstantDeclaration node) {
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }

        @Override
        public boolean visit(EnumDeclaration node) {
            ITypeBinding t = node.resolveBinding();
            typeStack.push(t);
            recordType(t);
            return true;
        }
        
        @Override
        public void endVisit(EnumDeclaration node) {
            typeStack.pop();
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }
        
        @Override
        public boolean visit(TypeDeclaration node) {
            ITypeBinding t = node.resolveBinding();
            typeStack.push(t);
            recordType(t);
            return true;
        }
        
        @Override
        public void endVisit(TypeDeclaration node) {
            typeStack.pop();
            monitor.worked(1);
            monitor.setWorkRemaining(10);
        }
        
        /**
         * Skipping blocks means types used only inside method bodies, including local types, are
         * never recorded.
         */
        @Override
        public boolean visit(Block node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(BlockComment node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(ImportDeclaration node) {
            // Added before the binding is recorded, so a single-type import counts as explicitly
            // imported while its own type is indexed.
            imports.add(node);
            // Only a binding that is a type binding is recorded; other imports add nothing here
            // but still take part in the visibility checks.
            IBinding b = node.resolveBinding();
            if (b instanceof ITypeBinding) {
                ITypeBinding t = (ITypeBinding) b;
                recordType(t);
            }
            
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(Initializer node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(Javadoc node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(MarkerAnnotation node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }

        @Override
        public boolean visit(NormalAnnotation node) {
            return false; // Skip over evaluating these AST nodes... we don't care
        }
        
        @Override
        public boolean visit(PrimitiveType node) {
            recordType(node.resolveBinding());
            return false;
        }
        
        /**
         * Returning false keeps the qualifier of a qualified type from being recorded as a
         * separate reference.
         */
        @Override
        public boolean visit(QualifiedType node) {
            recordType(node.resolveBinding());
            return false;
        }
        
        @Override
        public boolean visit(SimpleType node) {
            recordType(node.resolveBinding());
            return false;
        }
        
        /**
         * Catches type references that are not wrapped in a type node, such as the qualifier of a
         * static member access in a field initializer.
         */
        @Override
        public boolean visit(SimpleName node) {
            IBinding t = node.resolveBinding();
            if (t instanceof ITypeBinding) {
                recordType((ITypeBinding) t);
            }
            
            return false;
        }
        
        /**
         * Records a type once and indexes it under its dotted qualified name and under each
         * shorter nested name that isResolvableAs accepts from the current type.
         */
        private void recordType(ITypeBinding t) {
            if (t == null) {
                return;
            }
            
            // Erasure folds every parameterization onto one entry, so List<String> and
            // List<Integer> both give java.util.List.
            ITypeBinding u = t.getErasure();
            if (u != null) {
                t = u;
            }
            String qualifiedName = t.getQualifiedName();
            if (qualifiedName == null || qualifiedName.length() == 0) {
                return; // Nothing we can record really (anonymous type?)
            }
            
            // Recovered bindings come from unresolved code and are ignored.
            if (t.isRecovered() || typesByName.containsKey(qualifiedName)) {
                return; // Recovered or already processed... skip it
            }
            
            qualifiedName = qualifiedName.replace(".", "::"); // So that we replicate the qualified name separator in UML 
            EClass type;
            // Order matters: annotation types are tested with interfaces first, then primitives,
            // enums and value types; everything else becomes a class.
            if (t.isInterface() || t.isAnnotation()) {
                type = UMLPackage.Literals.INTERFACE;
            } else if (t.isPrimitive()) {
                type = UMLPackage.Literals.PRIMITIVE_TYPE;
            } else if (t.isEnum()) {
                type = UMLPackage.Literals.ENUMERATION;
            } else if (isValueType(t)) {
                type = UMLPackage.Literals.DATA_TYPE;
            } else {
                type = UMLPackage.Literals.CLASS;
            }
            
            Match match = new Match(1.0, qualifiedName, type);
            // Stored under the dotted name even though the Match carries the "::" form:
            // java.util.Map.Entry is indexed as "java.util.Map.Entry" with Match name
            // "java::util::Map::Entry".
            typesByName.put(t.getQualifiedName(), match);
            addIndexEntry(t.getQualifiedName(), match);
            
            if (t.isPrimitive()) {
                return; // Skip over evaluation of the patterns below...
            }
            
            // Add all valid names that can resolve to this type, from the simple name outwards.
            StringBuilder curName = new StringBuilder();
            // Builds names from the simple name outwards, one enclosing type per pass: for
            // java.util.Map.Entry it tries "Entry", then "Map.Entry", and stops at the top-level
            // Map, so package-qualified short forms are never tried.
            ITypeBinding enclosing = t;
            while (enclosing != null) {
                u = enclosing.getErasure();
                if (u != null) {
                    enclosing = u;
                }
                String name = enclosing.getName();
                if (name == null || name.length() == 0) {
                    return;
                }
                
                if (curName.length() > 0) {
                    curName.insert(0, ".");
                }
                curName.insert(0, name);
                String possibleName = curName.toString();
                
                // The fully-qualified name was already indexed above
                if (!possibleName.equals(t.getQualifiedName()) && isResolvableAs(t, possibleName)) {
                    addIndexEntry(possibleName, match);
                }
                
                // A top-level type ends the walk; a nested type moves out to its declaring class.
                enclosing = enclosing.isTopLevel() ? null : enclosing.getDeclaringClass();
            }
        }
        
        private boolean isValueType(ITypeBinding t) {
            String qualifiedName = t.getQualifiedName();
            return VALUE_TYPE_NAMES.contains(qualifiedName);
        }
        
        /**
         * Appends rather than replaces, so one name can collect several matches.
         */
        private void addIndexEntry(String name, Match match) {
            List<Match> matches = namesIndex.get(name);
            if (matches == null) {
                matches = new ArrayList<Match>(1);
                namesIndex.put(name, matches);
            }
            matches.add(match);
            // A second match under any name marks the whole index as ambiguous, which later
            // triggers weight normalization.
            if (matches.size() > 1) {
                ambiguous = true;
            }
        }
        
        public Map<String, List<Match>> getNamesIndex() {
            return namesIndex;
        }
        
        public boolean hasAmbiguousNames() {
            return ambiguous;
        }

        /**
         * Matches the dotted segments from the last one back against the type and its declaring
         * classes, and returns the outermost matched type, the one that must be visible for the
         * name to resolve. For "Map.Entry" and java.util.Map.Entry, "Entry" matches Entry and
         * "Map" matches Map, giving Map. Any mismatch, or running out of enclosing types, gives
         * null, so "util.Map" does not match.
         */
        private ITypeBinding findTypeBindingByName(String typeName, ITypeBinding t) {
            ITypeBinding n = null;
            String[] nodes = typeName.split("\\.");

            for (int i = nodes.length-1; i >= 0; --i) {
                if (t == null) {
                    return null;
                }
                if (!nodes[i].equals(t.getName())) {
                    return null;
                }
                
                n = t;
                t = t.getDeclaringClass();
            }
            
            return n;
        }
        
        private boolean matchesCurrentType(ITypeBinding s) {
            return isVisibleFrom(currentType(), s);
        }
        
        /**
         * True when s is null, when t is s, or when t is declared directly in s or in any type
         * that encloses s; the recursion climbs from s outwards until a top-level type.
         */
        private boolean isVisibleFrom(ITypeBinding s, ITypeBinding t) {
            if (s == null || s == t || s == t.getDeclaringClass()) {
                return true;
            }

            // Walk up the enclosing types of s
            if (!s.isTopLevel()) {
                return isVisibleFrom(s.getDeclaringClass(), t);
            }
            
            return false;
        }
        
        /**
         * Checks, in order: the qualified name; the current type's own simple name; enclosing-type
         * visibility for nested types; a single-type import of the outermost named type; the
         * current package; and finally java.lang or on-demand imports not hidden by a single-type
         * import.
         */
        private boolean isResolvableAs(ITypeBinding t, String typeName) {
            if (typeName.equals(t.getQualifiedName())) {
                return true;
            }

            if (typeName.equals(t.getName()) && t == currentType()) {
                return true; // recursive type
            }
            
            // No matching enclosing chain means the name cannot denote t at all.
            ITypeBinding n = findTypeBindingByName(typeName, t);
            if (n == null) {
                return false;
            }
            
            // With no current type, as during import visits, isVisibleFrom returns true, so any
            // nested type's short names pass here.
            if (t.isNested() && matchesCurrentType(n)) {
                return true;
            }
            
            // Example: in a top-level class importing java.util.Map, "Map.Entry" passes here
            // because Map is imported, while "Entry" fails every check and is not indexed.
            if (isExplicitlyImported(n)) {
                return true;
            }
            
            // The package and implicit checks need a current type, so they are skipped while
            // imports are walked.
            ITypeBinding u = currentType();
            if (u != null) {
                if (n.isTopLevel()) {
                    // Look for a possible class in the same package.
                    String currentPkg = u.getPackage().getName();
                    if (currentPkg.equals(n.getPackage().getName())) {
                        return true;
                    }
                }
                
                // Reached also by nested types, whose outermost named type may be visible through
                // java.lang or an on-demand import of its enclosing type.
                if (isImplicitlyImported(n, typeName)) {
                    return true;
                }
            }
            
            return false;
        }

        private boolean isImplicitlyImported(ITypeBinding n, String typeName) {
            return isImplicitlyVisible(n) && !isImportedSimpleName(typeName);
        }
        
        /**
         * For a qualified name only the first segment can be hidden, so only that is checked
         * against the imports.
         */
        private boolean isImportedSimpleName(String name) {
            int index = name.indexOf('.');
            if (index != -1) {
                return isImportedSimpleName(name.substring(0, index)); // For qualified names, check the first portion
            }
            
            // A simple name (no dots) may be an imported class that hides an implicitly imported class
            name = "." + name;
            // The leading dot stops "Foo" from matching an import such as a.BarFoo; only on-demand
            // imports are ignored.
            for (ImportDeclaration i : imports) {
                if (!i.isOnDemand() && i.getName().getFullyQualifiedName().endsWith(name)) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * A type is implicitly visible when its package, or its enclosing type's qualified name,
         * is java.lang or is named by an on-demand import.
         */
        private boolean isImplicitlyVisible(ITypeBinding n) {
            String s;
            
            // Name of the package or the enclosing type
            if (n.isTopLevel()) {
                s = n.getPackage().getName();
            } else {
                s = n.getDeclaringClass().getQualifiedName();
            }
            if (JAVA_LANG_PACKAGE.equals(s)) {
                return true;
            }

            // Check imports-on-demand for matching packages
            for (ImportDeclaration i : imports) {
                if (i.isOnDemand() && s.equals(i.getName().getFullyQualifiedName())) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Needs an exact single-type import of this type's qualified name; on-demand imports never
         * count here.
         */
        private boolean isExplicitlyImported(ITypeBinding n) {
            // Check imports
            String s = n.getQualifiedName();
            for (ImportDeclaration i : imports) {
                if (!i.isOnDemand() && s.equals(i.getName().getFullyQualifiedName())) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Null when outside any type declaration, for example while imports are visited.
         */
        private ITypeBinding currentType() {
            return typeStack.isEmpty() ? null : typeStack.peek();
        }
    }
    
    /**
     * Taken once, when the resolver is constructed; the source path is looked up relative to it.
     */
    private final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot(); 
    /**
     * Null until a successful resolve and again after reset; each successful resolve replaces it
     * with the new collector's index.
     */
    private Map<String, List<Match>> typeNameIndex;
    
    @Override
    public boolean isComplete() {
        return true;
    }
    
    @Override
    public boolean resolve(String language, String source, IProgressMonitor monitor, ErrorReporter reporter) {
        // Only sources whose language is "Java", in any case, and whose path ends in ".java", in
        // any case, are handled; each early false return leaves the previous index in place.
        if (language == null || source == null || 
            !language.equalsIgnoreCase("Java") || !source.toLowerCase().endsWith(".java")) { //$NON-NLS-1$
            return false;
        }
        
        // 155 units: 5 for creating the Java element, 100 for parsing and 50 for collecting names.
        SubMonitor progress = SubMonitor.convert(monitor, "Resolving type names", 155);
        IFile file = workspaceRoot.getFile(new Path(source));
        if (!file.exists()) {
            return false;
        }
        IJavaElement javaElement = JavaCore.create(file);
        progress.worked(5);
        
        // This is the only early exit that reports a message; the others return false silently.
        if (!(javaElement instanceof ICompilationUnit)) {
            reporter.reportFormatted(ReverseMessage.FAILURE_CONVERTING_TO_COMPILATION_UNIT, new Object[]{file});
            return false;
        }
        ICompilationUnit cu = (ICompilationUnit) javaElement;
        if (!cu.exists()) {
            return false;
        }
        
        // Cancellation during parsing makes resolve return false instead of throwing.
        CompilationUnit node;
        try {
            node = parseUnit(cu, progress.newChild(100));
        } catch (OperationCanceledException oce) {
            return false;
        }

        SubMonitor subMon = progress.newChild(50);
        subMon.beginTask("Finding occurences of type names", 10);
        TypeNameCollector visitor = new TypeNameCollector(subMon);
        // An exception from the walk is reported, but the partial index is still kept and resolve
        // still returns true.
        try {
            node.accept(visitor);
        } catch (Exception ex) {
            reporter.reportError(ErrorCode.ErrorCategory.INTERNAL_ERROR, "Internal error resolving Java elements: " + ex.getMessage(), ex);
        }
        typeNameIndex = visitor.getNamesIndex();
        
        // Example: a name with two matches has each scaled by 0.5; normalizeWeights leaves
        // single-match lists unchanged.
        if (visitor.hasAmbiguousNames()) {
            for (List<Match> matches : typeNameIndex.values()) {
                normalizeWeights(matches);
            }
        }
        
        subMon.done();
        
        return true;
    }
    
    @Override
    public void reset() {
        typeNameIndex = null;
    }

    @Override
    public List<Match> resolveCandidates(Classifier classifier, String name, Collection<String> candidates, IProgressMonitor monitor, ErrorReporter reporter) {
        // Classifier, candidates, monitor and reporter are not used; the stored list itself is
        // returned, not a copy, and an unknown name gives an immutable empty list.
        List<Match> results = typeNameIndex.get(name);
        if (results != null) {
            return results;
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Replaces each entry with a copy scaled by one over the list size, so a list's weights sum to
     * the original 1.0 per match divided evenly.
     */
    private void normalizeWeights(List<Match> matches) {
        int max = matches.size();
        if (max > 1) {
            double weight = 1.0 / max;
            for (int i = 0; i < max; ++i) {
                Match m = matches.get(i).scaled(weight);
                matches.set(i, m);
            }
        }
    }
    
    private CompilationUnit parseUnit(ICompilationUnit unit, IProgressMonitor monitor) {
        // Binding resolution is required for every resolveBinding call in the visitor, and
        // statement recovery lets files with broken bodies still parse; a cancelled monitor can
        // make createAST throw OperationCanceledException, which resolve catches.
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(unit);
        parser.setResolveBindings(true);
        parser.setStatementsRecovery(true);
        return (CompilationUnit) parser.createAST(monitor);
    }
}
