package com.velmetia.codegen.oaw.util;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.codegen.observed.Range;
import com.velmetia.codegen.observed.CodeResult;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.obf.ecore.EcoreFieldHandler;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.parser.ExpressionFactory;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.xtend.expression.AnalysationIssue;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.typesystem.Property;

/**
 * Helper functions for the code generation templates.
 *
 */
public class OawUtilityImpl {

    private static final String instanceKey = "@@@" + OawUtilityImpl.class.getName() + "@@@";

    /**
     * An expression that evaluates to a fixed value, used to pass ready objects into an expand
     * statement; it can be evaluated but not type-analysed.
     */
    private final class UtilityExpression extends Expression {
        private final Object value;
        // label shown in the string representation of the expression
        private final String label;

        private UtilityExpression(Object value, String label) {
            this.value = value;
            this.label = label;
        }

        protected String toStringInternal() {
            return label + ": " + value;
        }

        protected Object evaluateInternal(ExecutionContext ctx) {
            return value;
        }

        protected org.eclipse.xtend.typesystem.Type analyzeInternal(ExecutionContext ctx, Set<AnalysationIssue> issues) {
            throw new UnsupportedOperationException();
        }
    }

    private final ExpressionFactory expressionFactory = new ExpressionFactory();

    /**
     * Set a helper class for some functions
     *
     * @param h the helper
     */
    public static void setHelper(OawUtilityImpl2 h) {
        helper = h;
    }

    /**
     * Shared by all instances and outputs; setHelper replaces it for every later call.
     */
    private static OawUtilityImpl2 helper = new OawUtilityImpl2();

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Instance management
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected final WhitespacePreservingOutput output;

    private OawUtilityImpl(WhitespacePreservingOutput output) {
        this.output = output;
    }

    /**
     * Get the instance stored for the given output, creating and storing a new one if there is none.
     *
     * @param output the current output
     * @return the instance for the output
     */
    public static OawUtilityImpl getInstance(WhitespacePreservingOutput output) {
        // One instance per output, kept as a global variable; any other value stored under the key
        // is replaced by a new instance.
        Object instance = output.getGlobalVar(instanceKey);
        if (instance instanceof OawUtilityImpl) {
            return (OawUtilityImpl) instance;
        }
        OawUtilityImpl impl = new OawUtilityImpl(output);
        output.storeGlobalVar(instanceKey, impl);
        return impl;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Alias management
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getLineAlias(EObject eo, String value, WhitespacePreservingOutput output) {
        // Line and block aliases use the same lookup as word aliases.
        return getWordAlias(eo, value, output);
    }

    public static String getBlockAlias(EObject eo, String value, WhitespacePreservingOutput output) {
        return getWordAlias(eo, value, output);
    }

    /**
     * A stored alias overrides the generated value; it must be a String, otherwise the cast throws
     * ClassCastException.
     */
    public static String getWordAlias(EObject eo, String value, WhitespacePreservingOutput output) {
        Object a = helper.evaluate(eo, output.currentLayout(), output.getCurrentFileContext());
        return a != null ? (String) a : value;
    }

    public static boolean getBooleanAlias(
        EObject target,
        final Boolean value,
        WhitespacePreservingOutput output) {
        Object a =
            helper.evaluate(target, output.currentLayout(), output.getCurrentFileContext());
        // With no stored alias, a null value throws NullPointerException on unboxing.
        return a != null ? (Boolean) a : value;
    }

    public static List<?> getListAlias(
        EObject eo,
        final Collection<?> value,
        WhitespacePreservingOutput output) {
        List<?> ret0 =
            (List<?>) helper.evaluate(eo, output.currentLayout(), output.getCurrentFileContext());
        // A null stored alias means none exists; then a copy of value is returned.
        if (ret0 != null) {
            List<Object> ret = new ArrayList<Object>(ret0);

            // Insert new elements at the front, keeping their order in value
            int retIndex = 0;
            com.velmetia.codegen.util.MemberFragmentTupleAccessor utility =
                com.velmetia.obf.codegen.core.CodegenPlugin.getDefault().getGenerationHelper();
            // New elements are checked against the stored list, not against ret, so duplicates in
            // value are all inserted.
            for (Object object : value) {
                if (!ret0.contains(object) && !utility.containsTuple(ret0, object)) {
                    ret.add(retIndex++, object);
                }
            }

            // Delete removed elements
            for (Object object : ret0) {
                if (!value.contains(object) && !utility.containsTuple(value, object)) {
                    com.velmetia.codegen.util.MemberFragmentTupleWrapper annotation = utility.asTuple(object);
                    if (annotation == null) {
                        // remove drops only the first equal element.
                        ret.remove(object);
                    } else if (annotation.getPartId() != com.velmetia.codegen.util.MemberFragmentTupleAccessor.UNDEFINED_PART_ID) {
                        // elements with position -42 are kept
                        ret.remove(object);
                    }
                }
            }

            return ret;

        }

        return new ArrayList<Object>(value);
    }

    /**
     * Gets a range alias object that is usually a code string holding the value defined in the
     * model.
     * <p>
     * If the generated code string, which is the value parameter connected with this range alias,
     * has changed then the whole range alias object is discarded and a new container is created
     * from the new code string without any ranges. This is done to prevent outdated ranges for the
     * resulting code string.
     *
     * @param eo the template instance
     * @param value the generated code string
     * @param output the output interface
     * @return the range alias object
     */
    public static Object getRangeAlias(EObject eo, String value, WhitespacePreservingOutput output) {
        Object oldValue =
            helper.evaluate(eo, output.currentLayout(), output.getCurrentFileContext());
        // A stored value other than CodeResult is ignored; value must not be null.
        if (oldValue instanceof CodeResult) {
            CodeResult oldRanges = (CodeResult) oldValue;
            // Ranges are kept only if the code text is exactly equal.
            if (value.equals(oldRanges.getCode())) {
                return oldRanges;
            }
            // Code changed, ranges are invalid
        }
        return new CodeResult(value, null);
    }

    /**
     * Merge new imports into a list alias object.
     *
     * @param eo the Xpand template
     * @param value the new imports
     * @param listImports the new imports given as lists of alternative names
     * @param output the current output
     * @param separator the string separating namespace components
     * @param scopeSuffix the suffix appended to a namespace name to import its whole content
     * @return list alias with new imports merged in.
     */
    public static List<Object> mergeAliases(
        EObject eo,
        Collection<String> value,
        Collection<ListImport> listImports,
        WhitespacePreservingOutput output,
        String separator,
        String scopeSuffix) {
        List<Object> ret0 =
            (List<Object>) helper.evaluate(eo, output.currentLayout(), output.getCurrentFileContext());
        // A null stored alias means nothing was merged yet; then the new imports are returned with
        // the list imports in front.
        if (ret0 != null) {
            List<Object> ret = new ArrayList<Object>(ret0);
            // retImports holds the stored import declarations as the strings the template would
            // write, so new imports can be compared by text: a stored string (the text a parse
            // read) as it is, an import element by its imported element's name.
            Set<Object> retImports = new HashSet<Object>();

            // Delete overwritten import statements
            com.velmetia.codegen.util.ImportAccessor utility10 =
                com.velmetia.obf.codegen.core.CodegenPlugin.getDefault().getElementHelper();
            for (Object object : ret0) {
                if (object instanceof String) {
                    retImports.add(object);
                } else if ((object instanceof EObject)) {
                    com.velmetia.codegen.util.ImportWrapper namespaceImport10 =
                        utility10.wrapImport((EObject) object);
                    namespaceImport10.retargetToContainer();
                    NamedElement namespace10 = namespaceImport10.getImportedElement();

                    String namespaceName = qualifiedNameOf(namespace10, separator);
                    // Declarations whose element has no qualified name are skipped and suppress
                    // nothing.
                    if (namespaceName == null) {
                        continue;
                    }

                    // With separator "." and scopeSuffix ".*", package a.b gives "a.b.*", a member
                    // import of X from classifier a.C gives "a.C.X", and a member import without
                    // member name from classifier a.C gives "a.C.*".
                    if (namespace10 instanceof org.eclipse.uml2.uml.Package) {
                        retImports.add(namespaceName + scopeSuffix);

                    } else {
                        if (namespaceImport10.isStaticImport()) {
                            String subName = namespaceImport10.getStaticText();
                            if (subName != null) {
                                retImports.add(namespaceName + separator + subName);
                            } else if (namespace10 instanceof Classifier) {
                                retImports.add(namespaceName + scopeSuffix);
                            } else {
                                retImports.add(namespaceName);
                            }
                        } else {
                            retImports.add(namespaceName);
                        }
                    }
                }
            }
            // Each new import is inserted at index 0, so new imports end up ahead of the stored
            // ones in reverse order of value.
            for (String string : value) {
                if (!retImports.contains(string)) {
                    // Test if other imports overwrite this statement
                    int firstSeparator = string.lastIndexOf(separator);
                    if (firstSeparator == -1
                        || !retImports.contains(string.substring(0, firstSeparator) + scopeSuffix)) {
                        ret.add(0, string);
                    }
                }
            }
            for (final ListImport listImport : listImports) {
                // One alternative already imported, directly or through its parent's whole-scope
                // import, suppresses the whole list; otherwise the first alternative is written.
                boolean containsMerge = false;
                for (String imp : listImport.values) {
                    if (retImports.contains(imp)) {
                        containsMerge = true;
                        break;
                    }
                    // Test if other imports overwrite this statement
                    int firstSeparator = imp.lastIndexOf(separator);
                    if (firstSeparator != -1
                        && retImports.contains(imp.substring(0, firstSeparator) + scopeSuffix)) {
                        containsMerge = true;
                        break;
                    }
                }
                if (!containsMerge) {
                    // List imports are inserted after the plain names, so they end up in front of
                    // them.
                    ret.add(0, listImport.getText(separator, scopeSuffix));
                }
            }
            return ret;
        } else {
            List<Object> ret = new ArrayList<Object>(value);
            for (ListImport listImport : listImports) {
                ret.add(0, listImport.getText(separator, scopeSuffix));
            }

            return new ArrayList<Object>(ret);
        }
    }

    /**
     * Helper method that returns the qualified name of an element.
     *
     * @param element the named element to import
     * @param separator the string separating namespace components
     * @return the qualified name of the element
     */
    static String qualifiedNameOf(NamedElement element, String separator) {
        return com.velmetia.codegen.util.Utility.getQualifiedName(element, separator);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Annotation
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static List<Object> getAnnotations(EObject element) {
        List<Object> annotations = new ArrayList<Object>();
        Iterator<EObject> anns = annotationIterator(element);
        while (anns != null && anns.hasNext()) {
            EObject annotation = anns.next();
            annotations.add(annotation);
        }
        return annotations;
    }

    public static Iterator<EObject> annotationIterator(EObject element) {
        FeatureAccessModule featureAccess =
            com.velmetia.obf.registry.ModelRegistry.getInstance().getFeatureAccessModule();
        try {
            ClassHandler annotationClass = featureAccess
                    .getClassHandler("UMLLabProfile::Annotations");
            // Returns null, not an empty iterator, for elements without the annotations class;
            // getAnnotations treats that as empty.
            if (!annotationClass.isInstance(element)) {
                return null;
            }
            CollectionFieldHandler annotationField = (CollectionFieldHandler) annotationClass
                    .getField("annotations");
            return annotationField.iterator(element);
        } catch (ClassNotFoundException e) {
            // A missing profile class or field is rethrown unchecked.
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Indent function that takes a line feed indent string and indents each line of the given text
     * with this indent string. Lines inside the changed ranges of the given object are not
     * indented. The ranges in the deferred code list of a FileCodeResult object are moved by the
     * number of characters added through the indentation.
     *
     * @param object The object with ranges and deferred code list
     * @param indent the indent string
     * @param output the whitspace processing output
     * @return the resulting string in which the ranges lengths may have changed
     */
    public static String indent2(Object object, String indent, WhitespacePreservingOutput output) {
        // A null object yields an empty string rather than an exception; any other object that is
        // not a CodeResult is rejected at the end.
        if (object == null) {
            return "";
        }

        if (object instanceof CodeResult) {
            // When the output line already carries indentation and the indent is empty or starts
            // with whitespace, the first line must not get that whitespace again; only the
            // indent's non-whitespace tail is written.
            boolean outputSeparator = true;
            if (output.isLineIndented()
                && (indent.length() <= 0 || Character.isWhitespace(indent.charAt(0)))) {
                outputSeparator = false;
            }
            CodeResult t = (CodeResult) object;
            String text = t.getCode();
            // Empty or null code is returned as is, so no trailing indent is added for it.
            if (text == null || text.length() <= 0) {
                return text;
            }
            StringBuffer sb = new StringBuffer();
            // Line feeds come back as separate "\n" tokens, so every other token is one line
            // without its terminator.
            StringTokenizer st = new StringTokenizer(text, "\n", true);
            int tokenPos = 0;
            // Without changes the range (-1, -1) is used; no line lies inside it, so every line is
            // indented.
            Iterator<Range> cri = t.getChanges() == null
                ? java.util.Collections.<Range>emptyIterator()
                : t.getChanges().iterator();
            Range currentRange = cri.hasNext() ? cri.next()
                : new Range(-1, -1);
            Iterator<? extends Range> defCri = null;
            Range currentDefCr = null;
            // A FileCodeResult must hold at least one deferred range, since the first is taken
            // without a hasNext check.
            if (t instanceof FileCodeResult) {
                defCri = ((FileCodeResult) t).getFileChanges().iterator();
                currentDefCr = defCri.next();
            }
            // This flag is true after a text token and false after a line feed;
            // it starts false so the first line is indented.
            boolean insideLine = false;
            String indentTrimmed = indent.trim();
            String indentRemoved = null;
            // indentRemoved is the indent from its first non-whitespace character on, e.g. "  // "
            // gives "// "; it stays null for an all-whitespace indent.
            if (indentTrimmed.length() > 0) {
                indentRemoved = indent.substring(indent.indexOf(indentTrimmed));
            }
            while (st.hasMoreTokens()) {
                final String token = st.nextToken();
                final int l = token.length();
                // Reached at the start of every line, empty ones included: a "\n" token arriving
                // here also gets the indent in front of it.
                if (!insideLine) {
                    int lineLength = l;
                    // lineLength excludes the line terminator, so an empty line has
                    // length 0.
                    if (token.endsWith("\n")) {
                        lineLength--;
                    }
                    // A line is left unindented only if it lies wholly within the current change
                    // range.
                    if (tokenPos < currentRange.getStart()
                        || tokenPos + lineLength > currentRange.getEnd()) {
                        // Only the very first output segment gets the reduced indent; all later
                        // lines get the full indent.
                        if (!outputSeparator && sb.length() == 0) {
                            if (indentRemoved != null) {
                                sb.append(indentRemoved);
                            }
                        } else {
                            sb.append(indent);
                        }
                    }
                    insideLine = "\n".equals(token) ? false : true;
                } else if ("\n".equals(token)) {
                    insideLine = false;
                }
                sb.append(token);
                tokenPos = tokenPos + l;
                // Move current position and skip ranges that have expired
                int currentPos = tokenPos;
                // Change ranges are consumed in order; those ending before the new position are
                // skipped.
                while (currentRange.getEnd() < currentPos && cri.hasNext()) {
                    currentRange = cri.next();
                }
                // delta is the number of characters indentation has added so far, e.g. three lines
                // indented by two spaces give delta 6 once the third line's text is written.
                if (currentDefCr != null) {
                    int posNew = sb.length();
                    int delta = posNew - currentPos;
                    if (delta > 0) {
                        // currentPos is reused to hold the end of the current deferred range; each
                        // range ending before the read position gets its end shifted, and the next
                        // range its start, by the current delta.
                        while ((currentPos = currentDefCr.getEnd()) < tokenPos
                            && defCri.hasNext()) {
                            currentDefCr.setEnd(currentPos + delta);
                            currentDefCr = defCri.next();
                            currentDefCr.setStart(currentDefCr.getStart() + delta);
                        }
                    }
                }
            }
            // Text ending with a line feed gets a trailing indent so that following output
            // continues at the indentation, e.g. "a\n" with indent "  " becomes "  a\n  " when the
            // first line gets the full indent.
            if (!insideLine) {
                if (tokenPos < currentRange.getStart() || tokenPos > currentRange.getEnd()) {
                    sb.append(indent);
                }
            }
            // After the loop the current deferred range is extended and every later range moved by
            // the total delta, keeping them aligned with the returned string.
            if (currentDefCr != null) {
                int posNew = sb.length();
                int delta = posNew - tokenPos;
                if (delta > 0) {
                    currentDefCr.setEnd(currentDefCr.getEnd() + delta);
                    while (defCri.hasNext()) {
                        Range cr = defCri.next();
                        cr.move(delta);
                    }
                }
            }
            return sb.toString();
        } else {
            throw new UnsupportedOperationException(
                "Object should be an CodeResult (is: '" + object + "').");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global vars
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static Object getGlobalVar(String name, WhitespacePreservingOutput output) {
        return output.getGlobalVar(name);
    }

    public static Object storeGlobalVar(String name, Object value, WhitespacePreservingOutput output) {
        output.storeGlobalVar(name, value);
        return value;
    }

    public static Object removeGlobalVar(String name, WhitespacePreservingOutput output) {
        return output.removeGlobalVar(name);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Imports
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    static class Scope {
        /**
         * Scopes form a stack through parent; only the innermost one is stored, in the global
         * variable "scope".
         */
        Scope(Scope parent, Namespace namespace) {
            this.parent = parent;
            this.namespace = namespace;
        }

        final Scope parent;
        final Namespace namespace;
        /**
         * Keeps first-import order and drops entries that compare equal.
         */
        final Set<ImportEntry> entries = new LinkedHashSet<ImportEntry>();
    }

    // polymorphic entries in the entries set
    abstract static class ImportEntry {
        public abstract String getText(String separator, String scopeSeparator);
    }

    static class StringImport extends ImportEntry {
        public StringImport(String s) {
            if (s == null) {
                throw new NullPointerException();
            }
            string = s;
        }

        private final String string;

        public String getText(String separator, String scopeSeparator) {
            return string;
        }

        @Override
        public int hashCode() {
            return string.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StringImport) {
                return ((StringImport) o).string.equals(string);
            }
            return false;
        }
    }

    static class NamespaceImport extends ImportEntry {
        public NamespaceImport(Namespace namespace) {
            if (namespace == null) {
                throw new NullPointerException();
            }
            this.namespace = namespace;
        }

        private final Namespace namespace;

        public String getText(String separator, String scopeSeparator) {
            return qualifiedNameOf(this.namespace, separator) + scopeSeparator;
        }

        @Override
        public int hashCode() {
            return namespace.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof NamespaceImport) {
                return ((NamespaceImport) o).namespace.equals(namespace);
            }
            return false;
        }
    }

    static class TypeImport extends ImportEntry {
        public TypeImport(Type type) {
            if (type == null) {
                throw new NullPointerException();
            }
            this.type = type;
        }

        private final Type type;

        public String getText(String separator, String scopeSeparator) {
            return qualifiedNameOf((NamedElement) this.type, separator);
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TypeImport) {
                return ((TypeImport) o).type.equals(type);
            }
            return false;
        }
    }

    /**
     * An import given as alternative names.
     */
    static class ListImport extends ImportEntry {
        public ListImport(List<String> values) {
            if (values == null) {
                throw new NullPointerException();
            }
            this.values = values;
        }

        private final List<String> values;

        public String getText(String separator, String scopeSeparator) {
            // Writes the first alternative; the list must not be empty.
            return values.get(0);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ListImport) {
                return ((ListImport) o).values.equals(values);
            }
            return false;
        }
    }

    /**
     * This entry does not override equals or hashCode, so each importAliasedType call adds a new
     * entry.
     */
    static class AliasedTypeImport extends ImportEntry {
        private final Type type;
        private final String name;

        public AliasedTypeImport(Type type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String getText(String separator, String classNameSeparator) {
            return name + " = " + qualifiedNameOf((NamedElement) this.type, separator);
        }
    }

    private static final String scopeKey = "scope";

    private Scope requireScope() {
        Scope scope = currentScope();
        if (scope == null) {
            throw new IllegalStateException("No scope entered - call scopeEnter first");
        }
        return scope;
    }

    private Scope currentScope() {
        return (Scope) getGlobalVar(scopeKey, output);
    }

    private void setScope(Scope scope) {
        storeGlobalVar(scopeKey, scope, output);
    }

    /**
     * Enter a new scope for a namespace
     *
     * @param namespace the namespace
     */
    public void enterScope(Namespace namespace) {
        if (namespace == null) {
            throw new NullPointerException("namespace cannot be null");
        }
        // Collects the imports recorded while in this scope
        storeGlobalVar("imports", new ArrayList(), output);
        // The current scope becomes the parent; the "imports" list above is not kept per scope,
        // since each enter replaces it and each leave removes it.
        setScope(new Scope(currentScope(), namespace));
    }

    /**
     * Leave a scope for the namespace
     *
     * @param namespace the namespace
     */
    public void leaveScope(Namespace namespace) {
        if (namespace == null) {
            throw new NullPointerException("namespace cannot be null");
        }
        // Deferred statements run before the scope is popped, so they still see this scope; they
        // run even if the check below then fails.
        output.runDeferredStatements(namespace.getQualifiedName());
        Scope current = requireScope();
        // Namespaces are compared by identity, so the very object that was entered must be passed.
        if (current.namespace != namespace) {
            String n = current.namespace != null ? current.namespace.getQualifiedName() : null;
            throw new IllegalStateException(
                "Cannot leave scope for namespace "
                    + namespace.getQualifiedName()
                    + " while in scope of "
                    + n);
        }
        setScope(current.parent);
        removeGlobalVar("imports", output);
    }

    /**
     * Import the name at the current scope
     *
     * @param name the name
     */
    public void importName(String name) {
        Scope scope = requireScope();
        // A null name throws NullPointerException from StringImport; a repeated name adds no entry
        // but is recorded again.
        scope.entries.add(new StringImport(name));
        recordImport(name);
    }

    public void importSdmImports(Operation op) {
        Behavior sdmImportsBehavior = op.getMethod("sdmImports");
        if (sdmImportsBehavior == null) {
            return;
        }
        if (sdmImportsBehavior instanceof OpaqueBehavior) {
            OpaqueBehavior behvr = (OpaqueBehavior) sdmImportsBehavior;
            for (String defaultValue : behvr.getBodies()) {
                // Names are split on commas but not trimmed, so surrounding spaces stay part of
                // the name.
                String[] importNames = defaultValue.split(",");
                for (String importName : importNames) {
                    importName(importName);
                }
            }
        }
    }

    /**
     * Import the name at the given index of the list at the current scope.
     *
     * @param importNames the names
     * @param index the index (1-based, values less than 1 import the whole list)
     */
    public void importNameAt(final List<String> importNames, int index) {
        // The whole list becomes one entry whose alternatives are resolved when imports are
        // collected; it is not recorded in "imports".
        if (index < 1) {
            Scope scope = requireScope();
            scope.entries.add(new ListImport(importNames));
        } else {
            // An index beyond the list size throws IndexOutOfBoundsException.
            final String name = importNames.get(index - 1);
            Scope scope = requireScope();
            scope.entries.add(new StringImport(name));
            recordImport(name);
        }
    }

    /**
     * Requires an "imports" list, which exists only between enterScope and the next leaveScope;
     * otherwise this throws NullPointerException.
     */
    private void recordImport(Object name) {
        final Collection imports = (Collection) getGlobalVar("imports", output);
        imports.add(name);
    }

    /**
     * Import a package at the current scope
     *
     * @param package_ the package
     */
    public void importPackage(org.eclipse.uml2.uml.Package package_) {
        Scope scope = requireScope();
        scope.entries.add(new NamespaceImport(package_));
        recordImport(package_);
    }

    /**
     * Import a type at the current scope
     *
     * @param type the type
     */
    public void importType(final Type type) {
        Scope scope = requireScope();
        scope.entries.add(new TypeImport(type));
        recordImport(type);
    }

    public void importAliasedType(final Type type, String alias) {
        Scope scope = requireScope();
        // Aliased imports are not recorded in "imports".
        scope.entries.add(new AliasedTypeImport(type, alias));
    }

    /**
     * Resolve the name of an element. If requested, the namespace of the element is imported and
     * the simple name is used, else the qualified name.
     *
     * @param element the NamedElement
     * @param separator the token that separates namespaces.
     * @param unambiguous whether to import the namespace and use the simple name
     * @param unused not used
     * @return the name to use
     */
    public String resolveName(
        NamedElement element,
        String separator,
        Boolean unambiguous,
        Boolean unused) {
        // A null flag counts as false.
        boolean unambiguousBool = unambiguous != null ? unambiguous : false;
        if (unambiguousBool) {
            // A null namespace imports nothing, but the simple name is still returned.
            importNamespace(element.getNamespace());
            return element.getName();
        }
        return qualifiedNameOf(element, separator);
    }

    private void importNamespace(Namespace namespace) {
        if (namespace != null) {
            if (namespace instanceof org.eclipse.uml2.uml.Package) {
                importPackage((org.eclipse.uml2.uml.Package) namespace);
            } else if (namespace instanceof Type) {
                importType((Type) namespace);
            } else {
                throw new UnsupportedOperationException(
                    "Namespace of "
                        + namespace.getClass().getName()
                        + " cannot be imported.");
            }
        }
    }

    public List<Object> collectImports(EObject theElement, String separator, String scopeSeparator) {
        Set<String> entries = new LinkedHashSet<String>();
        Set<ListImport> listImports = new LinkedHashSet<ListImport>();
        // Entries are turned into text here, so two entries with the same text collapse; list
        // imports stay separate so their alternatives can be matched in mergeAliases.
        for (ImportEntry entry : requireScope().entries) {
            if (!isRedundant(entry)) {
                if (entry instanceof ListImport) {
                    listImports.add((ListImport) entry);
                } else {
                    entries.add(entry.getText(separator, scopeSeparator));
                }
            }
        }
        return mergeAliases(theElement, entries, listImports, output, separator, scopeSeparator);
    }

    private boolean isRedundant(ImportEntry entry) {
        Namespace namespaceOfScopeOfCurrentElement = requireScope().namespace;
        if (namespaceOfScopeOfCurrentElement == null) {
            return false;
        }
        // check if the imported type is contained in the namespace of the current scope
        if (entry instanceof TypeImport) {
            Element importOwner = ((TypeImport) entry).type.getOwner();
            if (namespaceOfScopeOfCurrentElement.getOwner() == importOwner) {
                return true;
            }
            Set<Element> owners = new LinkedHashSet<Element>();
            Element importOwnerIt = importOwner;
            while (importOwnerIt != null) {
                if (importOwnerIt == namespaceOfScopeOfCurrentElement) {
                    return true;
                }
                owners.add(importOwnerIt);
                importOwnerIt = importOwnerIt.getOwner();
            }
            // check if the imported type is contained in a super type of the current scope
            if (namespaceOfScopeOfCurrentElement instanceof Classifier) {
                // Only the owners of the imported type are tested against the supertypes, not the
                // type itself.
                owners.retainAll(UmlLabUtil
                        .getAllSuperTypes((Classifier) namespaceOfScopeOfCurrentElement));
                if (!owners.isEmpty()) {
                    return true;
                }
            }
        } else if (entry instanceof NamespaceImport //
            && namespaceOfScopeOfCurrentElement
                .equals(((NamespaceImport) entry).namespace)) {
            return true;
        }
        return false;
    }

    /**
     * Expand the definition with the given name for an object
     *
     * @param alias the name of the definition
     * @param self the target object
     * @param args the arguments
     * @return the result of the expansion
     */
    public String expand(String alias, Object self, List<?> args) {
        ExpandStatement st = createExpandStatement(alias, self, args);

        return output.evaluateToString(st);
    }

    /**
     * args must not be null; each argument becomes one constant parameter expression, in list
     * order.
     */
    private ExpandStatement createExpandStatement(
        String alias,
        Object self,
        List<?> args) {
        final Identifier id = expressionFactory.createIdentifier(alias);
        final Expression target = new UtilityExpression(self, "target");
        final Expression[] params = new Expression[args.size()];
        int i = 0;
        for (Object object : args) {
            params[i++] = new UtilityExpression(object, "parameter");
        }
        return new ExpandStatement(id, target, null, params, false, false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Behaviors
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Messages for this plugin
     *
     */
    private final static class BacklinkMessage
        extends
        com.velmetia.obf.logging.BaseMessage {

        /** Notification text for backlinkTargetNotEClass. */
        public final static BacklinkMessage backlinkTargetNotEClass =
            new BacklinkMessage(
                "Navigating links backwards is supported for EClass targets only. Type %s is not an EClass or was not found.",
                com.velmetia.obf.errors.ErrorCode.ErrorCategory.ERROR);

        /** Notification text for backlinkPropertyNotFound. */
        public final static BacklinkMessage backlinkPropertyNotFound =
            new BacklinkMessage(
                "Navigating links backwards: Property %s was not found or was not an EMF structural feature.",
                com.velmetia.obf.errors.ErrorCode.ErrorCategory.ERROR);

        /** Notification text for invalidImportType. */
        public final static BacklinkMessage invalidImportType = new BacklinkMessage(
            "An invalid import of type %s was added: %s",
            com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING);

        private BacklinkMessage(String text, com.velmetia.obf.errors.ErrorCode.ErrorCategory messageKey) {
            super(text, messageKey);
        }

        @Override
        public String getPlugin() {
            return "com.velmetia.codegen.oaw";
        }
    }

    /**
     * Utility function to get all elements that hold the given element in the given property.
     *
     * @param element the element to find backlinks to
     * @param property the property to follow back to the correct object
     * @return the elements holding the element in the property
     */
    public static Collection<?> backlink(EObject element, final Property property) {

        // A null element yields an empty list without logging.
        if (element != null) {
            try {
                FeatureAccessModule featureAccess =
                    com.velmetia.obf.registry.ModelRegistry.getInstance().getFeatureAccessModule();

                FieldHandler field = featureAccess.getClassHandlerForType(property
                        .getOwner()).getField(property.getName());
                // A delegating handler is unwrapped once so the EMF feature underneath can be
                // reached.
                if (field instanceof com.velmetia.obf.jz.StereotypeFieldHandler) {
                    field = ((com.velmetia.obf.jz.StereotypeFieldHandler) field).getDelegate();
                }
                // Only EMF structural features can be navigated backwards; any other field logs
                // backlinkPropertyNotFound.
                if (field instanceof EcoreFieldHandler) {
                    com.velmetia.obf.uml.OppositeUtility oppositeUtility =
                        com.velmetia.obf.uml.OppositeUtility.of(element);
                    EStructuralFeature sf =
                        ((EcoreFieldHandler) field)
                                .getEStructuralFeature();
                    return oppositeUtility.getInverseReferences(sf);
                }
                com.velmetia.obf.reporting.ErrorReporter.getDefault().log(
                    BacklinkMessage.backlinkPropertyNotFound,
                    new Object[] { property.getName() });

                return Collections.emptyList();
            } catch (NoSuchFieldException e) {
                com.velmetia.obf.reporting.ErrorReporter.getDefault().log(
                    BacklinkMessage.backlinkPropertyNotFound,
                    new Object[] { property.getName() });
            } catch (ClassNotFoundException e) {
                com.velmetia.obf.reporting.ErrorReporter.getDefault().log(
                    BacklinkMessage.backlinkTargetNotEClass,
                    new Object[] { property.getOwner().getName() });
            }
        }
        return Collections.emptyList();
    }

    public static EObject selectObject(Collection<? extends EObject> elements) {
        return helper.resolveCollection(elements);
    }

    /**
     * Is the given property listed as a sibling in the MultiDeclaration stereotype of another
     * attribute of its classifier?
     *
     * @param property the property
     * @return true if the property is a sibling of another attribute
     */
    public static boolean isSibling(org.eclipse.uml2.uml.Property property) {
        EObject eo = property.eContainer();
        // Only attributes of the directly containing classifier are searched, and the property's
        // own MultiDeclaration is not consulted.
        if (eo instanceof Classifier) {
            Classifier classifier = (Classifier) eo;
            for (org.eclipse.uml2.uml.Property currentField : classifier.getAttributes()) {
                if (currentField != property) {
                    Stereotype stereotype =
                        currentField.getAppliedStereotype("UMLLabProfile::MultiDeclaration");
                    if (stereotype != null) {
                        final EObject eo1 = currentField.getStereotypeApplication(stereotype);
                        final EClass eClass = eo1.eClass();
                        Object value =
                            eo1.eGet(eClass.getEStructuralFeature("siblings"));
                        // A siblings value that is not a collection counts as no match.
                        if (value instanceof Collection) {
                            if (((Collection<?>) value).contains(property)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
