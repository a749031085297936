/*
 * Gives templates one static entry point for alias lookup, annotations, global variables, scopes,
 * imports, name resolution and template expansion by forwarding calls to OawUtilityImpl. Scope,
 * import, naming and expand calls go through the object that OawUtilityImpl.getInstance returns
 * for the output passed in. The alias, annotation, global-variable, backlink, selection and
 * sibling helpers call static OawUtilityImpl methods directly. getInheritedMember is the one
 * method that makes no OawUtilityImpl call; it asks the UML2 classifier itself. Return values and
 * exceptions come back unchanged.
 */
package com.velmetia.codegen.oaw.util;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.xtend.typesystem.Property;

public class Utility {

    /**
     * The word, line and block alias methods share one signature and differ only in which
     * OawUtilityImpl method they reach; the output travels along with the element and target.
     */
    static public String getWordAlias(EObject element, String target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getWordAlias(element, target, output);
    }

    static public String getLineAlias(EObject element, String target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getLineAlias(element, target, output);
    }

    static public String getBlockAlias(EObject element, String target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getBlockAlias(element, target, output);
    }

    static public boolean getBooleanAlias(EObject element, Boolean target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getBooleanAlias(element, target, output);
    }

    static public List<?> getListAlias(EObject element, Collection<?> target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getListAlias(element, target, output);
    }

    static public Object getRangeAlias(EObject element, String target, WhitespacePreservingOutput output)
    {
        return OawUtilityImpl.getRangeAlias(element, target, output);
    }

    static public List<Object> getAnnotations(EObject element)
    {
        return OawUtilityImpl.getAnnotations(element);
    }

    static public String indent2(Object referenceNode, String text, WhitespacePreservingOutput output) {
        return OawUtilityImpl.indent2(referenceNode, text, output);
    }

    static public Object getGlobalVar(String name, WhitespacePreservingOutput output) {
        return OawUtilityImpl.getGlobalVar(name, output);
    }

    static public Object storeGlobalVar(String name, Object value, WhitespacePreservingOutput output) {
        return OawUtilityImpl.storeGlobalVar(name, value, output);
    }

    static public Object removeGlobalVar(String name, WhitespacePreservingOutput output) {
        return OawUtilityImpl.removeGlobalVar(name, output);
    }

    static public Collection<?> backlink(EObject element, Property property) {
        return OawUtilityImpl.backlink(element, property);
    }

    /**
     * Packs both arguments into a new two-element list, first argument first, and lets
     * OawUtilityImpl.selectObject choose from it. Nulls and a repeated object go in as they are,
     * since ArrayList accepts both, so passing the same element twice gives a list of two equal
     * entries.
     */
    static public EObject getSetOfEObjects(EObject element1, EObject element2) {
        Collection<EObject> elements = new ArrayList<EObject>();
        elements.add(element1);
        elements.add(element2);

        return OawUtilityImpl.selectObject(elements);
    }

    static public void scopeEnter(Namespace namespace, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).enterScope(namespace);
    }

    static public void scopeLeave(Namespace namespace, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).leaveScope(namespace);
    }

    static public void scopeAddImport(String pattern, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importName(pattern);
    }

    static public void scopeAddSDMImports(Operation element, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importSdmImports(element);
    }

    /**
     * alternativeIndex is unboxed with intValue before the call, so a null index throws
     * NullPointerException here rather than inside importNameAt.
     */
    static public void scopeAddImportWithAlternatives(List<String> pattern, Integer alternativeIndex, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importNameAt(pattern, alternativeIndex.intValue());

    }

    /**
     * The three scopeAddImport overloads are chosen at compile time by the static argument type: a
     * String pattern, a UML Package or a UML Type.
     */
    static public void scopeAddImport(org.eclipse.uml2.uml.Package pkg, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importPackage(pkg);
    }

    static public void scopeAddImport(Type element, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importType(element);
    }

    static public void scopeAddAlias(Type element, String alias, WhitespacePreservingOutput output) {
        OawUtilityImpl.getInstance(output).importAliasedType(element, alias);
    }

    /**
     * Both Boolean flags are handed to resolveName boxed as received, so null values reach it
     * unchanged.
     */
    static public String nameInScope(NamedElement element, String delimiter, Boolean withNamespace, Boolean fullName, WhitespacePreservingOutput output) {
        return OawUtilityImpl.getInstance(output).resolveName(element, delimiter, withNamespace, fullName);
    }

    static public List<Object> scopeGetImports(EObject element, String packageDelimiter, String typeDelimeter, WhitespacePreservingOutput output) {

        return OawUtilityImpl.getInstance(output).collectImports(element, packageDelimiter, typeDelimeter);
    }

    /**
     * Calls the UML2 Classifier.getInheritedMember method directly instead of going through
     * OawUtilityImpl; a null classifier throws NullPointerException.
     */
    static public NamedElement getInheritedMember(Classifier classifier, String name) {

        return classifier.getInheritedMember(name);
    }

    static public String expand(String templateName, Object target, List<?> params, WhitespacePreservingOutput output) {

        return OawUtilityImpl.getInstance(output).expand(templateName, target, params);
    }

    static public boolean isSibling(org.eclipse.uml2.uml.Property p1) {

        return OawUtilityImpl.isSibling(p1);
    }

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Utility() {
        // Utility class
    }
}
