/*
 * Resolves directed UML relationships (generalizations, interface realizations, dependencies) from
 * a source and a target collected by a per-relationship handler. A RelationshipHandler returns
 * null until both ends are present. While the target is still an unresolved binding, it only
 * assigns a Class or Interface handler to the ends. Once both ends are model elements, it finds or
 * creates the matching relationship. The constructor looks up the class handlers once and shares
 * them with every handler it creates.
 */
package com.velmetia.uml.mapping;

import com.velmetia.obf.bindings.CascadingBinding;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Resolver of directed relationships (i.e. {@link InterfaceRealization}, {@link Generalization}, {@link Dependency} ...).
 * Every directed relationship requires a source and a target.
 * If both are not resolved, we do not even try to match the relationship. Also note that the name feature is
 * ignored on relationships.
 */
public class RelationshipResolver extends TypeMatcher
{
  /**
   * These keys come from the UML2 metamodel; the target may arrive under any of the last three
   * names, which compute tries in the order target, contract, general.
   */
  public static final String SOURCE_FEATURE = UMLPackage.eINSTANCE.getDirectedRelationship_Source().getName();
  public static final String TARGET_FEATURE = UMLPackage.eINSTANCE.getDirectedRelationship_Target().getName();
  public static final String CONTRACT_FEATURE = UMLPackage.eINSTANCE.getInterfaceRealization_Contract().getName();
  public static final String GENERAL_FEATURE = UMLPackage.eINSTANCE.getGeneralization_General().getName();

  /**
   * These handlers are compared with the handler's own handler to decide how compute treats the
   * ends.
   */
  private final ClassHandler INTERFACE_REALIZATION_HANDLER;
  private final ClassHandler GENERALIZATION_HANDLER;
  private final ClassHandler DEPENDENCY_HANDLER;

  /**
   * These handlers are assigned to unresolved ends so that those ends are later created as an
   * interface or a class.
   */
  private final ClassHandler INTERFACE_HANDLER;
  private final ClassHandler CLASS_HANDLER;

  /**
   * Handler for generalizations, realizations ...
   */
  private final class RelationshipHandler extends ElementBinding implements CascadingBinding
  {
    private RelationshipHandler(ClassHandler handler)
    { super(handler); }

    @Override
    protected Object compute(InfoNode node, LoadState loadState, ResolverContext context)
    {
      Object obj = null;

      // The count includes every stored feature, and putValue stores a source under two keys, so a
      // source alone already gives a size of 2; the null checks below are still needed.
      if (getValues().size() >= 2) {
        // We need both a source and target to create this relationship
        Object targetObj = null;
        // Example: with only general set, target and contract both yield null and the general
        // value is used; with none of the three set, compute returns null.
        targetObj = getValues().get(TARGET_FEATURE);
        if (targetObj == null) {
          targetObj = getValues().get(CONTRACT_FEATURE);
          if (targetObj == null) {
            targetObj = getValues().get(GENERAL_FEATURE);
            if (targetObj == null)
              return null;
          }
        }
        Object srcObj = getValues().get(SOURCE_FEATURE);
        if (srcObj == null)
          // the 'source' hasn't been created yet
          return null;

        // A multi-valued end is reduced to its first element; an empty list would throw from
        // get(0).
        Object source = ((ObjectValue)srcObj).getValue();
        if (source instanceof List) {
          source = ((List<?>)source).get(0);
        }

        if (targetObj instanceof ObjectValue) {
          Object target = ((ObjectValue)targetObj).getValue();
          if (target instanceof List) {
            target = ((List<?>)target).get(0);
          }

          // On this path obj stays null, so the relationship is retried once the ends are typed.
          if (target instanceof ElementBinding) {
            // Type wasn't found yet: its metaclass is derived from the relationship type
            // and the source type.
            final ElementBinding localTarget = (ElementBinding)target;
            // An interface realization always means a class realizing an interface, so both ends
            // are typed from the relationship kind alone.
            if (INTERFACE_REALIZATION_HANDLER.equals(getHandler())) {
              localTarget.setHandler(INTERFACE_HANDLER);
              if (source instanceof ElementBinding)
                ((ElementBinding)source).setHandler(CLASS_HANDLER);
            }
            else if (GENERALIZATION_HANDLER.equals(getHandler())) {
              // A generalization keeps both ends of one kind: the target takes the source's kind,
              // whether the source is already a model element or still a binding whose handler is
              // consulted.
              if (source instanceof Interface)
                localTarget.setHandler(INTERFACE_HANDLER);
              else if (source instanceof org.eclipse.uml2.uml.Class)
                localTarget.setHandler(CLASS_HANDLER);
              else if (source instanceof ElementBinding) {
                ClassHandler srcHandler = ((ElementBinding)source).getHandler();
                if (INTERFACE_HANDLER.equals(srcHandler))
                  localTarget.setHandler(INTERFACE_HANDLER);
                else if (CLASS_HANDLER.equals(srcHandler))
                  localTarget.setHandler(CLASS_HANDLER);
              }
            }

          }
          else if (source instanceof Classifier && target instanceof Classifier && 
              (INTERFACE_REALIZATION_HANDLER.equals(getHandler()) || 
                  GENERALIZATION_HANDLER.equals(getHandler()))) {
            // Both the source and target are set.
            Classifier specific = (Classifier)source;
            Classifier general = (Classifier)target;

            if ( (source instanceof org.eclipse.uml2.uml.Class && target instanceof org.eclipse.uml2.uml.Class) ||  
                 (source instanceof Interface && target instanceof Interface) ) {
              // With createOnDemand true, getGeneralization returns the existing generalization to
              // general or creates one on the specific classifier.
              obj = specific.getGeneralization(general, true);
            }
            else if (source instanceof org.eclipse.uml2.uml.Class && target instanceof Interface) {
              // The arguments are name null, ignoreCase false and createOnDemand true, so a
              // realization is created when none to that interface is found.
              obj = ((org.eclipse.uml2.uml.Class)source).getInterfaceRealization(null, (Interface)target, false, true);
            }
            else if (source instanceof Interface && target instanceof org.eclipse.uml2.uml.Class) {
              // An interface cannot generalize a class, so the generalization points at the
              // interface that UmlLabUtil.getInterfaceOf returns for the target class.
              Classifier proxy = UmlLabUtil.getInterfaceOf((org.eclipse.uml2.uml.Class)target);
              obj = specific.getGeneralization(proxy, true);
            }
            else if (source instanceof Enumeration && target instanceof Classifier) {
              obj =((Enumeration)source).getGeneralization((Classifier)target, true); 
            }
            else
              throw new UnsupportedOperationException("Incompatibly types");
          }
          else if (source instanceof NamedElement && target instanceof NamedElement &&
              DEPENDENCY_HANDLER.isAssignableFrom(getHandler())) {

            // check if there is a dependency
            EList<Dependency> dependencies = ((NamedElement)source).getClientDependencies();
            Dependency found = null;
            // An existing client dependency is reused when its targets contain the target, and the
            // first match wins.
            for (Dependency dep : dependencies) {
              if (dep.getTargets().contains(target)) {
                found = dep;
                break;
              }
            }
            // Apparently, we must create it:
            if (found == null) {
              try {
                // The dependency is instantiated through the handler, so a handler for a
                // Dependency subtype yields that subtype; the new dependency is owned by the
                // source's nearest package.
                Dependency dependency = (Dependency)getHandler().newInstance();
                dependency.getClients().add((NamedElement)source);
                dependency.getSuppliers().add((NamedElement)target);
                ((NamedElement)source).getNearestPackage().getPackagedElements().add(dependency);
                found = dependency;
              } 
              catch (Exception ex) {
                // Any failure while creating or attaching the dependency, including a failed cast,
                // is rethrown unchecked.
                throw new RuntimeException(ex);
              } 
            }
            obj = found;
          }
        }
        else if (targetObj instanceof NullValue) {
          // A null target is only acted on after the SIMPLE load state; before that, obj stays
          // null.
          if (loadState.isAfter(LoadState.SIMPLE)) {
            // A target known to be null maps to the NULL_VALUE marker. One only known to be
            // non-null maps to the generalization of a class source, but only if exactly one
            // exists.
            if (((NullValue)targetObj).isNull())
              obj = ElementBinding.NULL_VALUE;
            else if (source instanceof org.eclipse.uml2.uml.Class) {
              // map to the single existing generalization, if there is one
              if (GENERALIZATION_HANDLER.equals(getHandler())) {
                EList<Generalization> generalizations = ((org.eclipse.uml2.uml.Class)source).getGeneralizations();
                if (generalizations.size() == 1)
                  obj = generalizations.get(0);
              }
            }
          }
        }
        else
          throw new UnsupportedOperationException("Can not handle target of type \""
              +targetObj.getClass().getName()+"\".");
      }
      // Null means the relationship is not resolved yet; any other kind of target value threw
      // above.
      return obj;
    }

    @Override
    public boolean putValue(String feature, Object value)
    {
      // The source is stored under the namespace key before its own key, so both are set whenever
      // a source is given.
      if (SOURCE_FEATURE.equals(feature)) {
        // set the name space too!
        super.putValue(NAMESPACE_FEATURE, value);
      }

      return super.putValue(feature, value);
    }

    @Override
    public boolean accepts(String name)
    {
      // Container and namespace are accepted, but compute only counts them in its size check.
      return (SOURCE_FEATURE.equals(name) ||
          TARGET_FEATURE.equals(name) ||
          CONTRACT_FEATURE.equals(name) ||
          GENERAL_FEATURE.equals(name) ||
          CONTAINER_FEATURE.equals(name) ||
          NAMESPACE_FEATURE.equals(name));
    }
  }

  public RelationshipResolver()
  {
    super(DirectedRelationship.class.getName(), true);
    FeatureAccessModule featureAccessModule = getFeatureAccessModule();
    try {
      // If any of these handlers is missing from the feature access module, construction fails
      // with an unchecked exception wrapping the ClassNotFoundException.
      INTERFACE_REALIZATION_HANDLER = featureAccessModule.getClassHandler(InterfaceRealization.class.getName());
      GENERALIZATION_HANDLER = featureAccessModule.getClassHandler(Generalization.class.getName());
      DEPENDENCY_HANDLER = featureAccessModule.getClassHandler(Dependency.class.getName());

      INTERFACE_HANDLER = featureAccessModule.getClassHandler(Interface.class.getName());
      CLASS_HANDLER = featureAccessModule.getClassHandler(org.eclipse.uml2.uml.Class.class.getName());
    } 
    catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public Object createHandler(ClassHandler handler, Variable variable, InfoNode node)
  { return new RelationshipHandler(handler); }
}
