/*
 * Supplies a fresh AssociationBuilder for each createAccess call; the builder turns two collected
 * member-end properties into a UML association. build reads the name and member-end parameters,
 * reuses an association the two ends already share or replaces any existing ones with a new
 * association, and names it. It then infers each end's type from the other end's owner and decides
 * which element owns each end. Finally it swaps a holder found in the info node's values for a
 * list of the association's member ends, so later evaluation sees real properties instead of the
 * builder.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.modelmapping.UmlModelSynchronizer;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.values.Value;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class AssociationHandler extends ClassHandlerMatcher
{
  /**
   * The name of the memberEnd feature of the UML Association metaclass, used as the parameter key
   * for the collected ends.
   */
  public static final String MEMBER_END_NAME = UMLPackage.eINSTANCE.getAssociation_MemberEnd().getName();

  public AssociationHandler()
  {
    super(Association.class.getName(), true);
  }

  @Override
  public Object createAccess(ClassHandler handler, Variable node, InfoNode info)
  {
    return new AssociationBuilder(handler);
  }

  private final class AssociationBuilder extends ParameterizedBuilder
  {
    private AssociationBuilder(ClassHandler handler)
    {
      super(handler);
    }

    @Override
    protected Object build(InfoNode info, EvaluationOptions options, Diagnostics diag)
    {
      // Stays null, and null is returned, when no member-end parameter exists, or when there is
      // neither a name nor the SIMPLE option.
      Association assoc = null;
      Value name = (Value) getParameters().get(NAME_KEY);
      ObjectValue endRef = (ObjectValue) getParameters().get(MEMBER_END_NAME);
      if (endRef != null && (name != null || options.isSet(EvaluationOptions.SIMPLE)))
      {
        @SuppressWarnings("unchecked")
        Collection<Property> ends = (Collection<Property>) endRef.getValue();
        // With fewer than two ends nothing in the model is touched; with more than two, only the
        // first two in iteration order are used.
        if (ends.size() < 2)
        {
          return null;
        }
        Iterator<Property> it = ends.iterator();
        Property e1 = it.next();
        Property e2 = it.next();
        // Taken from e1 before any association is destroyed, so the new association lands in e1's
        // nearest package.
        org.eclipse.uml2.uml.Package pkg = e1.getNearestPackage();
        Association a1 = e1.getAssociation();
        Association a2 = e2.getAssociation();
        // Reuse cases: both ends in the same association, only e1 has one and it already lists e2,
        // or only e2 has one and it lists e1 (then a1 takes e2's). Every other case, such as two
        // different associations, builds a new one.
        boolean createAssoc = true;

        if (a1 != null && a2 != null)
        {
          if (a1 == a2)
          {
            createAssoc = false;
          }
        }
        else if (a1 != null)
        {
          if (a1.getMemberEnds().contains(e2))
          {
            createAssoc = false;
          }
        }
        else if (a2 != null && a2.getMemberEnds().contains(e1))
        {
          createAssoc = false;
          a1 = a2;
        }
        // Old associations are destroyed first, so neither end stays a member of a stale
        // association next to the new one.
        if (createAssoc)
        {
          if (a1 != null)
          {
            a1.destroy();
          }
          if (a2 != null)
          {
            a2.destroy();
          }
          a1 = UMLFactory.eINSTANCE.createAssociation();
          a1.getMemberEnds().add(e1);
          a1.getMemberEnds().add(e2);
          a1.setPackage(pkg);
        }
        // Only an empty name triggers this; a null name fails the equals check, so that end is not
        // moved here.
        if ("".equals(e2.getName()))
        {
          a1.getOwnedEnds().add(e2);
        }
        // An explicit name always wins; without one an existing name is kept and a null name
        // becomes empty.
        if (name != null)
        {
          a1.setName(name.getStringValue());
        }
        else
        {
          if (a1.getName() == null)
          {
            a1.setName("");
          }
        }
        // Types are inferred before ownership is attached because attachEnd reads e2's type. e2 is
        // attached first: if both ends start unowned, e2 goes to the association's owned ends, so
        // e1 then sees e2 owned by the association and can become an attribute of e2's type.
        inferEndType(e1, e2);
        inferEndType(e2, e1);
        attachEnd(e2, e1);
        attachEnd(e1, e2);
        assoc = a1;

        // fix ${obj.element.association.memberEnd}
        String name2 = info.getElementName();
        // For element name "x" the key is "${x.element.association.memberEnd}"; the holder is
        // replaced only while it still holds that builder.
        Object holderObj = info.getValues().get("${" + name2 + ".element.association.memberEnd}");
        if (holderObj instanceof ParameterizedBuilder)
        {
          ParameterizedBuilder pb = (ParameterizedBuilder) holderObj;
          ObjectValue holder = pb.getHolder();
          if (holder.getValue() == pb)
          {
            UmlModelSynchronizer.ObjectList<Object> list = new UmlModelSynchronizer.ObjectList<Object>();
            list.addAll(a1.getMemberEnds());
            holder.setValue(list);
          }
        }

      }
      return assoc;
    }

    /**
     * An unowned e1 becomes an owned attribute of e2's type when e2 is owned by the association
     * and that type has an ownedAttribute feature; otherwise e1 goes to the association's owned
     * ends. An owned e1 is only checked and reported.
     */
    private void attachEnd(Property e1, Property e2)
    {
      Association assoc = e1.getAssociation();
      Element owner = e1.getOwner();
      Type e2Type = e2.getType();
      Classifier e2Cls = null;
      if (e2Type instanceof Classifier)
      {
        e2Cls = (Classifier) e2Type;
      }
      if (owner == null)
      {
        if (e2Cls != null && e2.getOwner() == assoc)
        {
          // The feature is looked up by name on the classifier's own EClass, so any classifier
          // kind with an ownedAttribute feature qualifies; kinds without one fall through to the
          // association's owned ends.
          EStructuralFeature attrFeat = e2Cls.eClass().getEStructuralFeature(
              UMLPackage.Literals.INTERFACE__OWNED_ATTRIBUTE.getName());
          @SuppressWarnings("unchecked")
          EList<Property> ownerAttrs = attrFeat == null ? null : (EList<Property>) e2Cls.eGet(attrFeat);
          if (ownerAttrs != null)
          {
            ownerAttrs.add(e1);
            return;
          }
        }
        assoc.getOwnedEnds().add(e1);
      }
      else
      {
        // An owned end is never moved; it is only reported when its owner is neither e2's
        // classifier nor the association.
        if (e2Cls != null && owner != e2Cls && owner != assoc)
        {
          ErrorReporter.getDefault().report(ReverseMessage.INCONSISTENT_ASSOCIATION_END_OWNER, e1, owner, e2, e2Cls);
        }
      }
    }

    /**
     * The inference end's owner counts as a type only if it is a Type and not the association
     * itself. A missing type is filled from it or reported. A conflicting existing type is
     * reported and kept.
     */
    private void inferEndType(Property associationEnd, Property inference)
    {
      Association assoc = associationEnd.getAssociation();
      Type ownEndType = associationEnd.getType();
      Type refType = null;
      Element ref = inference.getOwner();
      if (ref != assoc && ref instanceof Type)
      {
        refType = (Type) ref;
      }
      if (ownEndType == null)
      {
        if (refType != null)
        {
          associationEnd.setType(refType);
        }
        else
        {
          ErrorReporter.getDefault().report(ReverseMessage.ASSOCIATION_END_WITHOUT_TYPE, associationEnd);
        }
      }
      else
      {
        if (refType != null && refType != ownEndType)
        {
          ErrorReporter.getDefault().report(ReverseMessage.INCONSISTENT_ASSOCIATION_END_TYPE, associationEnd, ownEndType, inference,
              refType);
        }
      }
    }

    @Override
    public boolean acceptsParameter(String key)
    {
      // Only the name and member-end keys are accepted, so putParameter rejects every other key.
      if (!NAME_KEY.equals(key) && !MEMBER_END_NAME.equals(key))
      {
        return false;
      }
      return true;
    }

  }

}
