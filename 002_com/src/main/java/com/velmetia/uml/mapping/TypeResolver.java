package com.velmetia.uml.mapping;

import com.velmetia.obf.bindings.CascadingBinding;

import com.velmetia.codegen.util.EnumNestedClassifiers;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.emf.ClassHandlerImpl;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.namespacemember.NamespaceMemberAdapter;
import com.velmetia.obf.codegen.core.CodegenPlugin;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Matcher used to match and create UML {@link Type}s. The following search strategy is used:
 * <ol>
 *   <li>If a container has already been matched and it is a &apos;Package&apos; or a &apos;Classifier&apos;,
 *       the type is searched among the members of that container and, for classifiers, by its
 *       qualified name. If it is not found it is created in the container.</li>
 *   <li>Otherwise the type is searched in the type libraries of the project, in the classifiers
 *       created by the enclosing nodes and finally by its (qualified) name; if it is still not
 *       found it is created as a reference type.</li>
 * </ol>
 */
public class TypeResolver extends TypeMatcher
{
  /**
   * Extra feature carrying a qualified type name. When it is set, resolveValue resolves by this
   * name instead of NAME_FEATURE and skips the search through the enclosing nodes.
   */
  public static final String QUALIFIED_NAME_FEATURE = "@qname";
  private final ClassHandler ASSOCIATION_HANDLER;

  /**
   * Handler that is tied to the specific binding (which is shared with other handlers).
   */
  public final class TypeHandler extends ElementBinding implements CascadingBinding
  {

    private TypeHandler(ClassHandler handler)
    { super(handler); }

    /**
     * Returns null while the name is not a StringValue or the load state is too early. Returns
     * ElementBinding.NULL_VALUE for "void".
     */
    @Override
    protected Object compute(InfoNode node, LoadState loadState, ResolverContext context)
    { 
      Object nameObj = getValues().get(NAME_FEATURE);
      if (nameObj instanceof StringValue) {
        final String name = ((StringValue)nameObj).asString();
        ObjectValue cntrValue = (ObjectValue)getValues().get(CONTAINER_FEATURE);
        // If the container is set but is neither a Package nor a Classifier, control falls through
        // to the project-wide search below.
        if (cntrValue != null) {
          // find the container object that has already been matched
          if (!loadState.isAtLeast(LoadState.CREATE_CLASSES))
            return null;

          final ClassHandler handler = getHandler();
          // generic types are not handled
          if (handler.isAbstract())
            return null;

          Object cntrObj = cntrValue.getValue();
          if (cntrObj instanceof org.eclipse.uml2.uml.Package || cntrObj instanceof Classifier) {
            Namespace cntr = (Namespace)cntrObj;
            NamespaceMemberAdapter pckgAdapter = 
              AdapterUtil.adapt(
                  cntr, NamespaceMemberAdapter.class, NamespaceMemberAdapter.class);
            // For enumerations, a match in the nested-type buffer below replaces this result.
            Object obj = pckgAdapter.findType(name);

            EnumNestedClassifiers ntModel = CodegenPlugin.getDefault().getPathHelper();
            // Nested classifiers of an enumeration are looked up in the EnumNestedClassifiers buffer.
            // The false argument is used for this read-only lookup.
            if (cntr instanceof Enumeration) {
              List<Classifier> enumBuffer = ntModel.getNestedClassifiers((Enumeration)cntr, false);
              for (Classifier clas : enumBuffer) {
                if (name.equals(clas.getName())) {
                  obj = clas;
                  break;
                }
              }
            }
            
            if (obj == null && cntr instanceof Classifier) {
              // Try the hierarchical qualified name search
              String typeQName = cntr.getQualifiedName()+"::"+name;
              // Drops the first qualified-name segment, e.g. "Model::pkg::Outer" plus "::Inner"
              // gives "pkg::Outer::Inner", relative to the model.
              String relativeQName = typeQName.substring(typeQName.indexOf("::")+"::".length());
              // create is false here, so nothing new is made. A found type is added under cntr by
              // the branches below.
              obj = resolveType((Classifier)cntr, relativeQName, handler, UmlLabUtil.getPackageOf(cntr), false);
              if (obj != null) {
                if (cntr instanceof org.eclipse.uml2.uml.Class) {
                  ((org.eclipse.uml2.uml.Class)cntr).getNestedClassifiers().add((Classifier)obj);
                }
                else if (cntr instanceof Interface) {
                  ((Interface)cntr).getNestedClassifiers().add((Classifier)obj);
                }
                else if (cntr instanceof Enumeration) {
                  // Here true is passed, unlike the lookup above, because an element is added to
                  // the buffer.
                  List<Classifier> enumBuffer = ntModel.getNestedClassifiers((Enumeration)cntr, true);
                  enumBuffer.add((Classifier)obj);
                }
              }
            }

            if (obj != null) {
              // the type of a file that no file was bound to yet is its own type: a Reference type
              // that another file referred to before is one no more
              if (node.getReference() == null && obj instanceof Type
                  && ((Type) obj).getAppliedStereotype("UMLLabProfile::Reference") != null) {
                ((Type) obj).unapplyStereotype(((Type) obj).getAppliedStereotype("UMLLabProfile::Reference"));
              }
              try {
                // A found element whose handler already fits is returned unchanged. A mismatch is
                // only reported when it cannot be converted, and the element is still returned.
                ClassHandler newHandler = getHandler().getFeatureAccessModule().getClassHandler(obj);
                if (getHandler().isAssignableFrom(newHandler)) {
                  return obj;
                }
                if (!(obj instanceof Type) || !(getHandler() instanceof ClassHandlerImpl)) {
                  context.getReporter().report(ReverseMessage.COULD_NOT_CHANGE_TYPE,
                      new Object[] {newHandler, getHandler(), name});
                  return obj;
                }
                // Only a Type under the core's ClassHandlerImpl is converted to the handler's EClass.
                return UmlLabUtil.replaceType(
                    (Type)obj, 
                    ((ClassHandlerImpl)getHandler()).getEClass());
              } 
              catch (ClassNotFoundException ex) {
                throw new RuntimeException("Classloader problems?!", ex);
              }
            }

            // Type not found, create it
            Type type = createType(cntr, name, handler);
            // Only types created inside a package for a node of a file already bound to its type (a
            // type the file refers to without declaring it; the file's own type is created before
            // the binding) get the Reference stereotype; nested classifiers do not.
            if (node.getReference() != null && !(cntrObj instanceof Classifier)) {
              // types created for a reference outside of a classifier are marked as such
              type.applyStereotype(type.getApplicableStereotype("UMLLabProfile::Reference"));
            }
            return type;
          }
        } 

        // Also reached when a container was present but not usable above.
        if (loadState.isAtLeast(LoadState.CREATE_CLASSES)) {
          Classifier contextClassifier = getClassifier();
          if (contextClassifier != null) {
            org.eclipse.uml2.uml.Package thisProject =
              UmlLabUtil.getPackageOf(contextClassifier);
            if (thisProject == null)
              return null;
            // Checked after the project package is known but before any library lookup.
            if ("void".equals(name))
              return ElementBinding.NULL_VALUE;
            // Project type libraries are tried before any search in the model.
            Type ownedType = findOwnedType(name, thisProject);
            if (ownedType != null)
              return ownedType;
            // The enclosing-node search and resolveType run only from SEARCH_CLASSES on.
            if (loadState.isAtLeast(LoadState.SEARCH_CLASSES)) {
              StringValue qnameObj = (StringValue)getValues().get(TypeResolver.QUALIFIED_NAME_FEATURE);
              // The walk up starts at the node itself. The first created Classifier with the same
              // name wins.
              if (qnameObj == null) {
                // search the classifiers created by the enclosing nodes
                for (InfoNode parent = node;
                    parent != null; parent = parent.getParent()) {
                  EObject p = parent.getCreated();
                  if (p instanceof Classifier && name.equals(((Classifier)p).getName())) {
                    return p;
                  }
                }
              }

              String qualifiedName = qnameObj == null ? name : qnameObj.asString();
              // create is true, so an unresolved name ends as a new type stereotyped as a
              // Reference.
              return resolveType(contextClassifier, qualifiedName, getHandler(), thisProject, true);
            }
          }
        }
      }
      return null;
    }

    @Override
    public void setHandler(ClassHandler handler)
    {
      // A StructuredClassifier handler is ignored and the current handler stays in place.
      final String structuredClassifierName = UmlLabUtil.getUmlNsUri()+"#//StructuredClassifier"; 
      if (!structuredClassifierName.equals(handler.getName()))
        super.setHandler(handler);
    }

    @Override
    protected boolean isChainable() {
      return false;
    }

    @Override
    public boolean accepts(String name)
    {
      return NAME_FEATURE.equals(name) || 
         CONTAINER_FEATURE.equals(name) || 
         NAMESPACE_FEATURE.equals(name) || 
         TypeResolver.QUALIFIED_NAME_FEATURE.equals(name);
    }
  }

  public TypeResolver()
  {
    // Associations are Types too, but accepts() rejects them through ASSOCIATION_HANDLER.
    super(Type.class.getName(), true);

    try {
      FeatureAccessModule featureAccessModule = getFeatureAccessModule();
      ASSOCIATION_HANDLER = featureAccessModule.getClassHandler(Association.class.getName());
    } 
    catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public Object createHandler(ClassHandler handler, Variable variabel, InfoNode node)
  { return new TypeHandler(handler); }

  @Override
  public boolean accepts(ClassHandler handler)
  {
    // Rejects Association and every handler assignable to it.
    return super.accepts(handler) && !ASSOCIATION_HANDLER.isAssignableFrom(handler);
  }

  /**
   * Returns null for the project package itself. Otherwise it returns the qualified name without
   * its first segment, e.g. "Model::a::b" gives "a::b".
   */
  public String getRelativeQualifiedName(org.eclipse.uml2.uml.Package type)
  {
    org.eclipse.uml2.uml.Package cntrPackage = 
      UmlLabUtil.getPackageOf(type);
    String packageName;
    if (type.equals(cntrPackage))
      packageName = null;
    else {
      packageName = type.getQualifiedName();
      if (packageName != null)
        packageName = packageName.substring(packageName.indexOf("::")+2);
    }
    return packageName;
  }
  
  
  /**
   * handler must be the core's ClassHandlerImpl, since the cast fails otherwise. Only Package, Class,
   * Interface and Enumeration containers are supported; others throw.
   */
  private Type createType(Namespace cntr, String name, ClassHandler handler)
  {
    ClassHandlerImpl ntHandler = (ClassHandlerImpl)handler;
    EClass eClass = ntHandler.getEClass();
    Type type;
    if (cntr instanceof org.eclipse.uml2.uml.Package) {
      type = ((org.eclipse.uml2.uml.Package)cntr).createOwnedType(name, eClass);
    }
    else if (cntr instanceof org.eclipse.uml2.uml.Class) {
      type = ((org.eclipse.uml2.uml.Class)cntr).createNestedClassifier(name, eClass);
    }
    else if (cntr instanceof Interface) {
      type = ((Interface)cntr).createNestedClassifier(name, eClass);
    }
    else if (cntr instanceof Enumeration) {
      // Types nested in an enumeration are created detached and kept in the NestedTypeModel
      // buffer, not as owned members.
      type = (Classifier)UMLFactory.eINSTANCE.create(eClass);
      type.setName(name);
      List<Classifier> enumBuffer = CodegenPlugin.getDefault().getPathHelper().getNestedClassifiers((Enumeration)cntr, true);
      enumBuffer.add((Classifier)type);
    }
    else {
      String cntrType = cntr.eClass().getName();
      throw new UnsupportedOperationException("Unsupported parent '"+cntrType+"' for "+
          eClass.getName()+" '"+name+"'");
    }
    return type;
  }

  /**
   * Find the type with the specified <code>typeName</code> qualified by the name of the specified
   * <code>ownerPackage</code>
   * @param typeName
   * @param ownerPackage
   * @return the found type or <code>null</code>
   */
  private Type findNamedType(String typeName, org.eclipse.uml2.uml.Package ownerPackage)
  {
    // Side effect: an unnamed or empty-named owner package is renamed so that a qualified name can
    // be built. The first Type among the matches is returned.
    Type foundType = null;
    String ownerPckgName = ownerPackage.getName();
    if (ownerPckgName == null || ownerPckgName.length() == 0)
      ownerPackage.setName("Reverse Engineered Project");
    String fullyQualifiedName = ownerPackage.getName()+"::"+typeName;
    Collection<NamedElement> namedElements = 
      UMLUtil.findNamedElements(ownerPackage.eResource(), fullyQualifiedName);
    for (NamedElement element : namedElements) {
      if (element instanceof Type) {
        foundType = (Type)element;
        break;
      }
    }

    return foundType;
  }

  /**
   * Find the type named <code>typeText</code> relative to <code>containerElement</code> and
   * which is owned by <code>ownerPackage</code>. If the type isn't found and <code>create</code> is <code>true</code>
   * a new type for the specified handler is created in the namespace that was searched last.
   * @param containerElement the container used to search for the type
   * @param typeText what the user wrote for the type
   * @param handler the handler used to create the type (only used if not found)
   * @param ownerPackage the top level package
   * @param create whether or not the type should be created if not found
   * @return the found type or <code>null</code> is no suitable type was found.
   */
  private Type resolveType(Classifier containerElement, String typeText, ClassHandler handler,
      org.eclipse.uml2.uml.Package ownerPackage, boolean create)
  {
    // Qualified text, e.g. "a::b::C": first an exact lookup of "Project::a::b::C". Then namespaces
    // "a" and "b" are walked from ownerPackage, with missing packages created, and "C" is the
    // remaining type name.
    Namespace searchTarget;

    if (typeText.contains("::")) {
      // first attempt an exact name search before splitting up the qname.
      Type type = findNamedType(typeText, ownerPackage);
      if (type != null)
        return type;

      // Hierarchical search: the namespace structure is upheld when creating the type.
      searchTarget = ownerPackage;
      int lastQSeparatorIndex = typeText.lastIndexOf("::");
      String qName = typeText.substring(0, lastQSeparatorIndex);
      // The text after the last separator is the simple type name; qName keeps the namespace
      // chain.
      typeText = typeText.substring(lastQSeparatorIndex + "::".length());
      while (true) {
        boolean isLastInChain = true;
        String namespaceName;
        int qNameIndex = qName.indexOf("::");
        if (qNameIndex != -1) {
          namespaceName = qName.substring(0, qNameIndex);
          isLastInChain = false;
        }
        else
          namespaceName = qName;
        // If a step finds no namespace, the rest of the chain is glued back onto the type name,
        // e.g. "b::C".
        Namespace nextTarget = getOrCreateNamespace(searchTarget, namespaceName);
        if (nextTarget == null) {
          typeText = qName+"::"+typeText;
          break;
        }
        searchTarget = nextTarget;
        if (isLastInChain)
          qName = "";
        else
          qName = qName.substring(qNameIndex + "::".length());
        // The loop ends once every segment of the chain has been consumed.
        if (qName.length() == 0)
          break;
      }
    }
    else {
      // Unqualified text is searched in order: members of the container, then types in its
      // package, then the enumeration buffer.
      NamedElement element = containerElement.getMember(typeText);
      if (element instanceof Type) {
        return (Type)element;
      }
      // getPackage can be null; in that case the nearest package is used.
      searchTarget = containerElement.getPackage();
      if (searchTarget == null) {
        searchTarget = containerElement.getNearestPackage();
      }
      element = searchTarget.getMember(typeText, false, UMLPackage.Literals.TYPE);

      if (element != null)
        return (Type)element;

      if (containerElement instanceof Enumeration) {
        // make sure we haven't placed elements in the enumLiterals while loading the enumeration
        List<Classifier> enumBuffer = CodegenPlugin.getDefault().getPathHelper().getNestedClassifiers((Enumeration)containerElement, false);
        for (Classifier enumClass : enumBuffer) {
          if (typeText.equals(enumClass.getName()))
            return enumClass;
        }
      }
    }

    if (create) {
      Type newType = createType(searchTarget, typeText, handler);
      // Every type created by resolveType is marked as a Reference.
      newType.applyStereotype(newType.getApplicableStereotype("UMLLabProfile::Reference"));
      return newType;
    }
    else
      return null;
  }

  /**
   * Gets a namespace with the specified name owned by the
   * specified <code>parentSpace</code>; Creates a new package with this name if it could not be found
   * and <code>parentSpace</code> is a package.
   * @param parentSpace  The owner of the nested namespace to look for  
   * @param namespaceName the name the found or created namespace should have
   * @return the found or newly created namespace, or <code>null</code>
   */
  private Namespace getOrCreateNamespace(Namespace parentSpace, String namespaceName)
  {
    // Returns an existing Namespace member of that name, including an enumeration's buffered
    // classifiers. Only a package parent gets a new child package; any other parent yields null.
    NamedElement namespaceElement = parentSpace.getMember(namespaceName);  // looks locally and in imports 
    if (namespaceElement != null && namespaceElement instanceof Namespace)
      return (Namespace)namespaceElement;
    
    if (parentSpace instanceof Enumeration) {
      // make sure we haven't placed elements in the enumLiterals while loading the enumeration
      List<Classifier> enumBuffer = CodegenPlugin.getDefault().getPathHelper().getNestedClassifiers((Enumeration)parentSpace, false);
      for (Classifier enumClass : enumBuffer) {
        if (namespaceName.equals(enumClass.getName()))
          return enumClass;
      }
    }

    Namespace namespace = null;

    if (parentSpace instanceof org.eclipse.uml2.uml.Package) {
      org.eclipse.uml2.uml.Package pckg = (org.eclipse.uml2.uml.Package)parentSpace;
      org.eclipse.uml2.uml.Package newPackage = UMLFactory.eINSTANCE.createPackage();
      newPackage.setName(namespaceName);
      namespace = newPackage;

      pckg.getPackagedElements().add(newPackage);
    }

    return namespace;
  }

  /*
   * ==========================================================================
   * Utility methods
   * ==========================================================================
   */
  /**
   * Search the type libraries of the project for a type with the specified non-qualified <code>name</code>
   *  
   * @param name the type name (name w/o any ::'s)
   * @param project the package associated with the project 
   * @return the type or <code>null</code> if no type was found
   */
  public static Type findOwnedType(String name, org.eclipse.uml2.uml.Package project)
  {
    Type concrete = null;
    // Qualified names never match a library type; the result is null.
    if (name.indexOf("::") < 0) {
      // The project's own type library takes precedence over the fallback library.
      concrete = UmlLabUtil.getInstance().importJavaPrimitiveTypes(project).getOwnedType(name);
      if (concrete != null)
        return concrete;

      concrete = UmlLabUtil.getInstance().importStringType(project).getOwnedType(name);
      if (concrete != null)
        return concrete;
    }

    return concrete;
  }

}
