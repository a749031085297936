package com.velmetia.codegen.util;

import com.velmetia.obf.profile.ProfileConstants;
import com.velmetia.obf.uml.ElementUtil;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * A collection of static utility methods for use in generation templates.
 */
public class Utility {

  private Utility() {
    // static utility class
  }

  /*
   * UML Helper Access
   */
  public static List<Object> getListOfMemberFragmentTuple(final Classifier c, final String name) {
    // MemberFragmentHandler looks this method up by its name and its (Classifier, String)
    // parameter types, so renaming it or changing its parameters breaks that lookup at run time.
    return CodegenUtils.getListOfMemberFragmentTuple(c, name);
  }
  
  
  /**
   * Returns the name of the given UML type as a string.
   */
  public static String getTypeAsString(Type type) {
    return CodegenUtils.getTypeAsString(type);
  }
  
  
  // >>> for handling of type parameter declarations
  
  public static String getTypeParameterDeclaration(Operation o) {
    return CodegenUtils.getTypeParameterDeclaration(o);
  }

  // <<<

  /**
   * Converts the camel case <fn>name</fn> to upper case.
   */
  public static String camelToUpperCase(String name) {
    return CodegenUtils.camelToUpperCase(name);
  }

  /**
   * Returns the plural form of the <fn>name</fn>.
   */
  public static String pluralize(String name) {
    return CodegenUtils.pluralize(name);
  }
  
  public static List<Classifier> getSuperClassifiers(Classifier c){
    return CodegenUtils.getSuperClassifiers(c);
  }
  
  public static Generalization getGeneralization(Classifier c){
    return CodegenUtils.getGeneralization(c);
  }
  
  public static Collection<org.eclipse.uml2.uml.Class> getSubclasses(Classifier c){
    return CodegenUtils.getSubclasses(c);
  }
  
  public static List<? extends DirectedRelationship> getInterfaces(Classifier c){
    return CodegenUtils.getInterfaces(c);
  }
  
  public static Collection<Classifier> getAllSuperTypes(Classifier c){
    return CodegenUtils.getAllSuperTypes(c);
  }

  public static String getQualifiedName(NamedElement element, NamedElement context, String separator){
    // Defaults to including one name.
    return getQualifiedName(element, context, separator, 1);
  }
  
  
  /**
   * Returns a qualified name for a given NamedElement relative to the given context.
   *
   * @param element - the model element for which to calculate a qualified name
   * @param context - the model element to use as a reference point
   * @param separator - the separator to use in between namespaces (i.e. '::' or '.')
   * @param maxNumNames - the number of names to include
   * @return the qualified name
   */
  public static String getQualifiedName(NamedElement element, NamedElement context, String separator, Integer maxNumNames) {
    // maxNumNames is unboxed here, so a null count throws NullPointerException.
    return CodegenUtils.getQualifiedName(element, context, separator, maxNumNames.intValue());
  }
  
  /**
   * Qualifies the element relative to its owning package. Returns null when the owning package is
   * the element itself.
   */
  public static String getQualifiedName(NamedElement element, String separator){
    org.eclipse.uml2.uml.Package p = ElementUtil.getPackage(element);
    // Identity comparison: only the very same object counts, not an equal one.
    if (p == element){
      return null;
    }
    return getQualifiedName(element, p, separator);
  }
  
  /**
   * Same as the two-argument form, but the caller chooses the number of names. A null maxNumNames
   * throws NullPointerException on unboxing.
   */
  public static String getQualifiedName(NamedElement element, String separator, Integer maxNumNames){
    org.eclipse.uml2.uml.Package p = ElementUtil.getPackage(element);
    if (p == element){
      return null;
    }
    return CodegenUtils.getQualifiedName(element, p, separator, maxNumNames.intValue());
  }
  
  public static EObject getStyledElement(Element element, String styleQualifiedName) {
    return CodegenUtils.getStyledElement(element, styleQualifiedName);
  }
  
  public static boolean isPrimitive(Type t){
    return CodegenUtils.isPrimitive(t);
  }
  
  
  /**
   * Returns the body of the operation in the specified language
   */
  public static String getBody(Operation operation, String language){
	  return CodegenUtils.getBody(operation, language);
  }
  
  /**
   * Returns the body of the opaqueBehavior in the specified language
   */
  public static String getBody(OpaqueBehavior opaqueBehavior, String language){
	  return CodegenUtils.getBody(opaqueBehavior, language);
  }
  
  /**
   * Returns a list containing the members of the given classifier.
   */
  public static List<Element> getMembers(Classifier c){
    return CodegenUtils.getMembers(c);
  }
  
  /**
   * Returns a list of the Types owned by the package and its nested packages, less those that
   * parsed code only refers to (the Reference stereotype): they get no file of their own.
   */
  public static List<Type> getAllOwnedTypes(org.eclipse.uml2.uml.Package p){
    List<Type> types = CodegenUtils.getAllOwnedTypes(p);
    types.removeIf(t -> t.getAppliedStereotype(ProfileConstants.REFERENCE) != null);
    return types;
  }
  
  public static Object getFromSingleton(Collection<Object> collection){
    return CodegenUtils.getFromSingleton(collection);
  }
  
  /**
   * Never returns normally. It always throws FailureException with the given message.
   */
  public static void fail(String message){
    throw new com.velmetia.obf.errors.FailureException(message);
  }
  
  /**
   * Internal, always returns an empty string.
   */
  public static String $internalGetFileName$(){
    return "";
  }
  
  /**
   * Internal, always returns an empty string.
   */
  public static String $internalPathPrefix$() {
    return "";
  }
  
  /**
   * Always returns true.
   */
  public static boolean falseForReverseTrueForForward(){
    return true;
  }
  
  public static boolean hasInitializerName(Operation operation){
    return CodegenUtils.hasInitializerName(operation);
  }
  
  /**
   * Returns a String version of the given value specification.
   */
  public static String getAnnotationString(ValueSpecification valueSpecification){
    return CodegenUtils.getAnnotationString(valueSpecification);
  }
  
}
