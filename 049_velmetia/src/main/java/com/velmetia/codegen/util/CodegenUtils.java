package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.FragmentCountProvider;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.path.PathExpression;
import com.velmetia.codegen.format.CodeGenMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.VisibilityKind;

public class CodegenUtils {
	/**
	 * Yields one tuple per fragment for each member, then for the classifier itself, which is
	 * appended last. Any failure is rethrown as RuntimeException.
	 */
	public static List<Object> getListOfMemberFragmentTuple(Classifier classifier, String styleName) {
		try {
			List<Object> previousFragments = new ArrayList<Object>();
			
			List<Element> memberList = new ArrayList<Element>(getMembers(classifier));
			memberList.add(classifier);

			FragmentCountProvider fragmentCountProvider = CodegenPlugin.getDefault().getFragmentCountProvider();
			// A missing provider is reported but not fatal. Every element then falls back to one
			// fragment.
			if (fragmentCountProvider == null)
				ErrorReporter.getDefault().reportMessage(CodeGenMessages.NO_FRAGMENT_PROVIDER);
			
			MemberFragmentTupleAccessor tupleProvider = CodegenPlugin.getDefault().getGenerationHelper();
			FeatureAccessModule featureAccess = ModelRegistry.getInstance().getFeatureAccessModule();
			
			for (Element element : memberList) {
				// one fragment unless the count provider gives another number
				int count = 1;
				ClassHandler styledClassHandler = null;
				EObject styledClass = UmlLabUtil.getInstance().getStyledElement(element, styleName);
				// An element without this style is reported and still yields one fragment, since
				// count stays 1.
				if (styledClass != null)
					styledClassHandler = featureAccess.getClassHandler(styledClass);
				else
					ErrorReporter.getDefault().report(CodeGenMessages.CODE_STYLE_UNKNOWN, new Object[]{element});
				ClassHandler classHandler = featureAccess.getClassHandler(element);

				if (fragmentCountProvider != null && styledClassHandler != null)
					if (!(element instanceof Classifier) || (element == classifier))
						count = fragmentCountProvider.getFragmentCount(styleName, styledClassHandler, classHandler);
					
				// A count of zero or less adds no tuple for the element.
				for (int idx = 0; idx < count; idx++)
					previousFragments
							.add(tupleProvider.createTuple(element, idx).getTupleObject());
			}
			return previousFragments;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null and empty input come back unchanged; "long" becomes "Long".
	 */
	public static String upFirstChar(String word) {
		if (word == null || word.length() == 0)
			return word;

		StringBuilder sb = new StringBuilder(word);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		return sb.toString();
	}

	/**
	 * The word must not be null. An empty word comes back unchanged.
	 */
	public static String lowerFirstChar(String word) {
		if (word.length() == 0)
			return word;

		StringBuilder sb = new StringBuilder(word);
		sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
		return sb.toString();
	}
	

	private Map<String, String> arrayTypeNames = null;
	
	private static CodegenUtils instance;
	
	/**
	 * Keys are UML type names and values are Java array spellings, e.g. "BooleanArray" to
	 * "boolean[]". The loop only builds keys from the listed spellings, so "int" and the long-form
	 * names are added by hand. "CharArray" and "CharacterArray" both map to "char[]".
	 */
	private CodegenUtils() {
		arrayTypeNames = new LinkedHashMap<String, String>();
		for (String primitiveType : new String[]{"char", "boolean", "byte", "short", "long", "float", "double", "void", "String"}) {
			String capitalizedName = upFirstChar(primitiveType);
			arrayTypeNames.put(capitalizedName+"Array", primitiveType+"[]");
		}
		arrayTypeNames.put("IntegerArray", "int[]");
		arrayTypeNames.put("CharacterArray", "char[]");
		arrayTypeNames.put("ShortIntegerArray", "short[]");
		arrayTypeNames.put("LongIntegerArray", "long[]");
		arrayTypeNames.put("ObjectArray", "Object[]");
	}
	
	/**
	 * Created on the first call and shared after that.
	 */
	public static CodegenUtils getInstance() {
		if (instance == null)
			instance = new CodegenUtils();
		return instance;
	}

	
	/**
	 * Maps UML primitive array types to their according java naming.
	 * Note that Primitive array types are rather special.
	 * 
	 * @param type
	 *            the uml type to map
	 * @return the mapped string if mapping is present otherwise
	 *         <code>null</code>
	 */
	public static final String getArrayTypeMapping(DataType type) {

		// Only the simple name is compared, so any DataType whose name matches a key is mapped,
		// whatever its package.
		return getInstance().arrayTypeNames.get(type.getName());
	}

	/**
	 * Gets the type as String. For classes, this is the simple name, for e.g.,
	 * primitive array types, their mapped names are used.
	 * 
	 * Since this method will only return the simple names of types, one ought
	 * to use <code>getTypeName(..)</code> for returning the full type name,
	 * i.e., including any owning containers.
	 * 
	 * @param type the type
	 * @return the type name or "void" if the type is <code>null</code>
	 * @see getTypeName(Type type, boolean withOwners)
	 */
	public static String getTypeAsString(Type type) {
		return getTypeName(type, false);
	}
	
	/**
	 * Gets the type name (a la "getSimpleName()" in Java) as a String.  For
	 * simple types, this is just the 'name' attribute.  For classes, this could
	 * be a simple name or the name prepended by one or more owners.
	 * 
	 * @param type underlying type
	 * @param withOwners whether or not to prepend any owners of the type to the name
	 * @return the type as a string
	 */
	public static String getTypeName(Type type, boolean withOwners) {
		if (type == null)
			return "void";
		else if (type instanceof DataType) {
			// PrimitiveType and Enumeration are DataTypes too, so the array mapping is tried
			// before their plain name.
			String arrayTypName = getArrayTypeMapping((DataType) type); 
			if (arrayTypName != null)
				return arrayTypName;
			return ((DataType) type).getName();
		} else if (type instanceof Classifier) {
			Classifier c = (Classifier) type;
			String name = c.getName();
			if (withOwners) {
				// Only classifier owners are prepended, and the walk stops at the first package or
				// other owner. Inner inside Outer inside package p gives "Outer.Inner".
				for (Element owner = c.getOwner(); owner instanceof Classifier; owner = ((Classifier)owner).getOwner()) {
					name = ((Classifier)owner).getName() + '.' + name;
				}
			}
			return name;
		} else
			return type.getName();
	}

	public static String getTypeParameterDeclaration(Operation operation) {
		return null;
	}

	/**
	 * An upper-case letter gets a leading '_' unless it is first, last, or followed by another
	 * upper-case letter, which keeps acronyms together. "camelCase" gives "CAMEL_CASE" and
	 * "URLParser" gives "URL_PARSER".
	 */
	public static String camelToUpperCase(String string) {
		StringBuilder result = new StringBuilder();
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char currChar = chars[i];
			if (Character.isUpperCase(currChar) && result.length()>0) {
				boolean isNextCharUpperCase = false;
				if (chars.length == i+1 || Character.isUpperCase(chars[i+1]))
					isNextCharUpperCase = true;
				if (!isNextCharUpperCase) {
					result.append('_');
				}
				result.append(currChar);
			}
			else
				result.append(Character.toUpperCase(currChar));
		}
		return result.toString();
	}

	/**
	 * Rules are tried in order and the first match wins. "By" is tested before "y", so "ownedBy"
	 * gives "ownedBys". Other results: "category" gives "categories", "index" gives "indices",
	 * "box" gives "boxes", "status" gives "stati", "class" gives "classes", "datum" gives "data",
	 * and "items" is unchanged.
	 */
	public static String pluralize(String word) {
		if (word == null)
			return null;
		else if (word.equalsIgnoreCase("children") || word.endsWith("Children"))
			return word;
		else if (word.equalsIgnoreCase("child") || word.endsWith("Child"))
			return word + "ren";
		else if (word.equalsIgnoreCase("data") || word.endsWith("Data"))
			return word;
		else if (word.equalsIgnoreCase("datum") || word.endsWith("Datum"))
			return word.substring(0, word.length() - 2) + "a";
		else if (word.endsWith("By"))
			return word + "s";
		else if (word.endsWith("y"))
			return word.substring(0, word.length() - 1) + "ies";
		else if (word.endsWith("ex"))
			return word.substring(0, word.length() - 2) + "ices";
		else if (word.endsWith("x"))
			return word + "es";
		else if (word.endsWith("us"))
			return word.substring(0, word.length() - 2) + "i";
		else if (word.endsWith("ss"))
			return word + "es";
		else if (word.endsWith("s"))
			return word;
		else
			return word + "s";
	}

	/**
	 * Follows the same first-match order as pluralize. "children" gives "child", "data" gives
	 * "datum", "categories" gives "category", "indices" gives "index", "boxes" gives "box",
	 * "classes" gives "class". Any word ending in "i" gets "us" appended after dropping the "i".
	 */
	public static String singularize(String word) {
		if (word == null)
			return null;
		else if (word.equalsIgnoreCase("children") || word.endsWith("Children"))
			return word.substring(0, word.length() - 3);
		else if (word.equalsIgnoreCase("data") || word.endsWith("Data"))
			return word.substring(0, word.length() - 1) + "um";
		else if (word.endsWith("Bys"))
			return word.substring(0, word.length() - 1);
		else if (word.endsWith("ies"))
			return word.substring(0, word.length() - 3) + "y";
		else if (word.endsWith("ices"))
			return word.substring(0, word.length() - 4) + "ex";
		else if (word.endsWith("xes"))
			return word.substring(0, word.length() - 2);
		else if (word.endsWith("i"))
			return word.substring(0, word.length() - 1) + "us";
		else if (word.endsWith("sses"))
			return word.substring(0, word.length() - 2);
		else if (word.endsWith("s"))
			return word.substring(0, word.length() - 1);
		else
			return word;
	}

	/**
	 * @param classifier the classifier containing the inheritance 
	 * @return all classes / interfaces this classifier extends from
	 */
	public static List<Classifier> getSuperClassifiers(Classifier classifier) {
		// When the class realizes interfaces, a new list is built with the generals first and then
		// each contract in realization order. Otherwise getGenerals() is returned as is.
		boolean hasGeneralClazz = classifier.getGenerals().size() > 0;
		boolean hasGeneralInterface =
			(classifier instanceof org.eclipse.uml2.uml.Class)
				&& (((org.eclipse.uml2.uml.Class)classifier).getInterfaceRealizations().size() > 0);
		// SuperClasses
		List<Classifier> generals;
		if (hasGeneralInterface) {
			generals = new ArrayList<Classifier>();
			if (hasGeneralClazz) {
				generals.addAll(classifier.getGenerals());
			}
			for (InterfaceRealization relation : ((org.eclipse.uml2.uml.Class)classifier).getInterfaceRealizations()) {
				generals.add(relation.getContract());
			}
		} else {
			generals = classifier.getGenerals();
		}
		
		return generals;
	}
	
	/**
	 * Only generals that are Classes count, and interface generals are ignored. The result is null
	 * when there is none. Two or more throw an exception.
	 */
	public static Generalization getGeneralization(Classifier clazz) {
		Generalization generalization = null;
		for (Iterator<Generalization> iter = clazz.getGeneralizations().iterator(); iter.hasNext();) {
			Generalization candidate = iter.next();
			if (candidate.getGeneral() instanceof org.eclipse.uml2.uml.Class) {
				if (generalization == null) {
					generalization = candidate;
				} else {
					throw new IllegalStateException(
						"Class '"+ clazz.getQualifiedName() +
						"' has more than one superclass - this is not supported by the selected template.");
				}
			}
		}
		return generalization;
	}
	
	/**
	 * A class gives its realizations; an interface or enumeration gives its generalizations. Any
	 * other classifier gives an empty immutable list.
	 */
	public static List<? extends DirectedRelationship> getInterfaces(Classifier clazz) {
		if (clazz instanceof org.eclipse.uml2.uml.Class)
			return ((org.eclipse.uml2.uml.Class)clazz).getInterfaceRealizations();
		else if (clazz instanceof Interface || clazz instanceof Enumeration)
			return clazz.getGeneralizations(); //extends lists..
		return Collections.emptyList();
	}
	
	/**
     * Returns the qualified namespace encoded name of the specified namespace compartment up to the specified namespace.
     *
     * @param namespace the namespace whose name ought to be returned.
     * @param uptoNamespace a namespace
     * @param separator the name separator to use.
     * @param nameType the name type (not used).
     *
     * @return the name of the specified namespace.
     *
     * @throws IllegalArgumentException if <code>separator</code> is empty.
     * @throws IllegalArgumentException if failing to generate the namespace's qualified name.
     */
    public static String getQualifiedName(NamedElement namespace, NamedElement uptoNamespace,
                                   String separator, int nameType)
    {
    	// The separator is checked before any name is built. An empty result is turned into null.
    	if (isEmpty(separator))
    		throw new IllegalArgumentException("seperator cannot be empty");
        String name = buildQualifiedName(namespace, uptoNamespace, separator);
        if (name.length() == 0)
            return null;
        return name;
    }

    /**
    * Recuresively builds and returns the qualified name of the specied namespace compartment up to the specified namespace.
    *
    * @param namespace the namespace whose name ought to be returned.
    * @param separator the name separator to use.
    *
    * @return the name of the specified namespace.
    *
    * @throws IllegalArgumentException if this class cannot generate the namespace's qualified name.
    */

    private static String buildQualifiedName(NamedElement namespace, NamedElement uptoNamespace,
            String separator)
    {
        // Every compartment on the way up must have a name, or an IllegalArgumentException is
        // thrown. For p::q::C with uptoNamespace p and ".", the result is "q.C". With a null
        // uptoNamespace, the path runs up to the root.
        String name = namespace.getName();
        if (isEmpty(name))
            throw new IllegalArgumentException("failed to retrieve qualified name: a namespace compartment does not have a name");

        Namespace parent = namespace.getNamespace();

		if (parent == null ||
			namespace == uptoNamespace ||
			parent == uptoNamespace)
			return name;

		// Also stops when this element encloses uptoNamespace, because the path can never reach it
		// from here.
		if (uptoNamespace != null && uptoNamespace.allNamespaces().contains(namespace)) 
			return name;
			
        String parentName = buildQualifiedName(parent, uptoNamespace, separator);
        return parentName + separator + name;
       
    }     
     
	public static boolean isPrimitive(Type type) {
		// Null counts as primitive, matching the "void" that getTypeName returns for null.
		return type == null || (type instanceof PrimitiveType);
	}
	
	/**
	 * Concatenates the bodies of all opaque behaviors of the operation for the given language,
	 * skipping behaviors named "sdmImports".
	 */
	public static String getBody(Operation element, String language) {
		// Bodies are joined with no separator. A behavior without a matching body adds nothing.
		StringBuilder body = new StringBuilder();
		
		for (Iterator<Behavior> it = element.getMethods().iterator(); it.hasNext();) {
			Behavior behavior = it.next();
			if (behavior instanceof OpaqueBehavior && !("sdmImports".equals(behavior.getName()))) {
				String behaviorBody = getBody((OpaqueBehavior)behavior, language);
				if (behaviorBody != null)
					body.append(behaviorBody);
			}
		}
		
		return body.toString();
	}
	
	/**
	 * Returns the first body whose language is missing or equals the given language,
	 * or the first body if no languages are set.
	 * @param behavior
	 * @param languageName
	 * @return the matching body or <code>null</code>
	 */
	public static String getBody(OpaqueBehavior behavior, String languageName) {
		EList<String> languages = behavior.getLanguages();
		EList<String> bodies = behavior.getBodies();
		// Languages pair with bodies by index. A body past the end of the languages list has no
		// language and matches any request. With languages ["Java"], bodies ["a","b"] and request
		// "C", the result is "b".
		if (languages.size() > 0) {
			for (int i = 0; i < bodies.size(); i++) {
				String body = null;
				if (languages.size() > i) 
					body = languages.get(i);
				if (body == null || body.equals(languageName)) {
					return bodies.get(i);
				}
			}
			return null;
		} else {
			if (bodies.size() > 0)
				return bodies.get(0);
			else
				return null;
		}
	}
	
    private static boolean isEmpty(String arg) {
        return (arg == null) || (arg.length() == 0);
    }
    
    public static EObject getStyledElement(Element element, String styleName) {
        return UmlLabUtil.getInstance().getStyledElement(element, styleName);
    }

    /**
	 * Returns a list of all members of a classifier which should appear in the
	 * Java class representing it. For inherited members (that is, members which
	 * are no owned by the classifier itself) in classifiers with Fujaba style,
	 * this list contains the members of the parent classifiers whose owners
	 * have not been transformed into Java classes (e.g. Interfaces with
	 * arbitrary Fujaba style). Since those classes do not exist in the
	 * generated code, their members need to be added to the owned members of
	 * this classifier.
	 * 
	 * @param ownerClassifier
	 *            Classifier to determine member list for.
	 * @return a list of all members of the classifier which should appear in
	 *         the Java class representing it.
	 */
	public static List<Element> getMembers(Classifier ownerClassifier) {
		// A classifier without a "java" style yields an empty immutable list.
		EObject ownerStyle = CodegenUtils.getStyledElement(ownerClassifier, "java");
		if(ownerStyle == null) return Collections.emptyList();

		List<Element> members = new ArrayList<Element>();
		members.addAll(ownerClassifier.getOwnedMembers());		
		
		// An enumeration's extra members come from the path helper and follow the owned members.
		if(ownerClassifier instanceof Enumeration)
			members.addAll(CodegenPlugin.getDefault().getPathHelper().getNestedClassifiers(((Enumeration)ownerClassifier), false));
		
		// Only this one style goes on to collect interface attributes.
		if (!"Fujaba".equals(ownerStyle.eClass().getName())) {
			return members;
		}

		Interface ownerInterface = (ownerClassifier instanceof Interface) ? (Interface) ownerClassifier
				: null;

		// Interfaces and classifiers that are not behaviored keep only their owned members.
		BehavioredClassifier ownerBehavioredClass = (ownerInterface == null) ? ((ownerClassifier instanceof BehavioredClassifier) ? (BehavioredClassifier) ownerClassifier
				: null)
				: null;

		if (ownerBehavioredClass == null) {
			return members;
		}

		EList<Interface> savedAllInterfaces = ownerBehavioredClass.getAllImplementedInterfaces();

		for (Iterator<Interface> i = savedAllInterfaces.iterator(); i.hasNext();) {
			Interface interfaze = i.next();

			// An interface without attributes adds nothing, so the superclass search is skipped
			// for it.
			if(interfaze.getAttributes().size() > 0){
				boolean isInheritedInterface = (ownerClassifier != null)
				&& (interfaze != null) && (!interfaze.equals(ownerClassifier));

			// add costly search if inheritance is involved
			if (isInheritedInterface) {
				BehavioredClassifier ownerClass = null;
				// Walks the generals. isInheritedInterface stays true only if another behaviored
				// classifier found there already implements the interface. ownerClass is reset
				// each round, so a walk with no match ends with null.
				for (Iterator<?> j = new PathExpression(ownerClassifier, "general*"); j.hasNext();) {
					Object item = j.next();
					if (item instanceof BehavioredClassifier) {
						ownerClass = (BehavioredClassifier) item;
						if (!ownerClass.equals(ownerClassifier)
								&& ownerClass.getAllImplementedInterfaces().contains(interfaze)) {
							isInheritedInterface = true;
							break;
						}
					}
					ownerClass = null;
				}
				isInheritedInterface &= ownerClass != null;
			}

			if (!isInheritedInterface) { // it is not present as class nor resides in the superclasses
				EObject interfazeStyle = CodegenUtils.getStyledElement(interfaze, "java");
				if (interfazeStyle != null
						&& "Fujaba".equals(interfazeStyle.eClass().getName())) {

					EList<Property> savedAllAttributes = interfaze.getAllAttributes(); 
					for(Iterator<Property> iter = savedAllAttributes.iterator(); iter.hasNext(); ) {
						Property attribute = iter.next();
						// Non-private attributes of interfaces with the checked style are added,
						// including attributes those interfaces inherit.
						if(attribute.getVisibility() != VisibilityKind.PRIVATE_LITERAL)
							members.add(attribute);
					}
				}
			}
			}
		}

		return members;
	}
	
	public static List<Type> getAllOwnedTypes(org.eclipse.uml2.uml.Package subsystem) {
	    List<Type> types = new ArrayList<Type>();
	    collectNestedTypes(subsystem, types);
	    return types;
	}
	
	private static void collectNestedTypes(org.eclipse.uml2.uml.Package subsystem, List<Type> types) {
	    // Depth-first, so a package's own types come before those of its nested packages.
	    types.addAll(subsystem.getOwnedTypes());
	    for (Iterator<org.eclipse.uml2.uml.Package> i = subsystem.getNestedPackages().iterator(); i.hasNext();) {
	        org.eclipse.uml2.uml.Package subsystemz = i.next();
	        collectNestedTypes(subsystemz, types);
	    }
	}
	
	public static Object getFromSingleton(Collection<Object> collection) {
		// Exactly one element is required. Empty or larger collections throw.
		if (collection.size() != 1)
			throw new IllegalArgumentException("Not a singleton collection");
		return collection.iterator().next();
	}
	

	public static Collection<Classifier> getAllSuperTypes(Classifier clazz) {
		return UmlLabUtil.getAllSuperTypes(clazz);
	}

	/**
	 * The classes that name the classifier as their general, in the order the cross referencer
	 * knows them.
	 */
	public static Collection<org.eclipse.uml2.uml.Class> getSubclasses(Classifier classifier) {
		Collection<org.eclipse.uml2.uml.Class> result = new java.util.LinkedHashSet<org.eclipse.uml2.uml.Class>();
		for (org.eclipse.emf.ecore.EStructuralFeature.Setting setting : org.eclipse.uml2.common.util.CacheAdapter
				.getInstance().getInverseReferences(classifier)) {
			if (setting.getEStructuralFeature() == org.eclipse.uml2.uml.UMLPackage.Literals.GENERALIZATION__GENERAL) {
				Classifier specific = ((Generalization) setting.getEObject()).getSpecific();
				if (specific instanceof org.eclipse.uml2.uml.Class) {
					result.add((org.eclipse.uml2.uml.Class) specific);
				}
			}
		}
		return result;
	}

	public static boolean hasInitializerName(Operation operation) {
		String name = operation.getName();
		// Uses the same prefix as INITIALIZER_PREFIX. A null name never matches.
		return (name != null) && (name.startsWith("_initializer"));
	}

	public static final String INITIALIZER_PREFIX = "_initializer";

	public static String getAnnotationString(ValueSpecification o) {
        return o.stringValue();
    
    }


}
