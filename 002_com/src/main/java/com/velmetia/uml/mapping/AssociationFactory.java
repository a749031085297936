/*
 * Builds or repairs a UML Association from two member-end properties that are collected as feature
 * values. createHandler gives each variable its own binding, which takes only the name and
 * memberEnd features. Its compute either reuses an association that both ends already share or
 * destroys the old ones and creates a new one in the first end's nearest package. It then fills in
 * missing end types from the opposite end's owner and places ends that have no owner, reporting
 * any conflicts. Last, a still-unresolved member-end binding on the node is replaced by a tracked
 * list of the association's member ends.
 */
package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.reporting.ErrorReporter;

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

public class AssociationFactory extends TypeMatcher
{
  /**
   * Ecore name of Association's memberEnd feature, used as the key into the binding's values and
   * checked in accepts.
   */
  public static final String MEMBER_END_KEY = UMLPackage.eINSTANCE.getAssociation_MemberEnd().getName();

  public AssociationFactory() {
    super(Association.class.getName(), true);
  }

  @Override
  public Object createHandler(ClassHandler handler, Variable clause, InfoNode varNode)
  {
    // A fresh binding per call, so each matched variable collects its own name and member ends.
    return new AssociationBinding(handler);
  }

  private final class AssociationBinding extends ElementBinding {
    private AssociationBinding(ClassHandler handler) {
      super(handler);
    }

    @Override
    protected Object compute(InfoNode node, LoadState loadState, ResolverContext context)
    {
      Object result = null;

      Value nameVal = (Value)getValues().get(AssociationFactory.NAME_FEATURE);
      ObjectValue memberEnd = (ObjectValue)getValues().get(AssociationFactory.MEMBER_END_KEY);
      // The association is built only once member ends are present and either a name has arrived
      // or loading is past SIMPLE. Until then the result is null, which evaluate does not cache,
      // so a later evaluation tries again.
      if ((memberEnd != null) && (
        (nameVal != null) || (loadState.isAfter(LoadState.SIMPLE))))
      {
        Collection memberEndLinks = (Collection)memberEnd.getValue();
        // Only the first two ends in iteration order are used; with fewer than two there is
        // nothing to build yet.
        if (memberEndLinks.size() < 2) {
          return null;
        }
        Iterator endIt = memberEndLinks.iterator();
        Property firstEnd = (Property)endIt.next();

        Property secondEnd = (Property)endIt.next();

        org.eclipse.uml2.uml.Package firstNearestPackage = firstEnd.getNearestPackage();

        boolean newAssociation = false;
        Association association = firstEnd.getAssociation();
        Association secondAssociation = secondEnd.getAssociation();
        // Reuse happens when both ends share one association, or when only one end has an
        // association and it already lists the other end. Example: firstEnd in A, secondEnd in
        // none, and A's member ends lacking secondEnd gives a new association; if A lists
        // secondEnd, A is kept.
        if ((association == null) || (secondAssociation == null))
        {
          if (association != null) {
            if (!association.getMemberEnds().contains(secondEnd))
              newAssociation = true;
          } else if (secondAssociation != null) {
            if (secondAssociation.getMemberEnds().contains(firstEnd)) {
              association = secondAssociation;
            }
            else
              newAssociation = true;
          }
          else {
            newAssociation = true;
          }
        }
        else if (association != secondAssociation) {
          newAssociation = true;
        }

        if (newAssociation)
        {
          // Any association held by either end is destroyed before the replacement takes both
          // ends, so no end stays in two associations.
          if (association != null)
            association.destroy();
          if (secondAssociation != null)
            secondAssociation.destroy();
          association = UMLFactory.eINSTANCE.createAssociation();

          association.getMemberEnds().add(firstEnd);
          association.getMemberEnds().add(secondEnd);
          association.setPackage(firstNearestPackage);
        }
        // Only an empty-string name moves the second end into the association's ownedEnds; a null
        // name does not.
        if ("".equals(secondEnd.getName()))
        {
          association.getOwnedEnds().add(secondEnd);
        }

        // A collected name overrides; otherwise a missing name becomes "", so the association's
        // name is never left null here.
        if (nameVal != null)
        {
          association.setName(nameVal.asString());
        }
        else {
          if (association.getName() == null)
          {
            association.setName("");
          }
        }
        // Types are settled before attachEnd runs, because attachEnd chooses an owner from the
        // opposite end's type.
        attachType(firstEnd, secondEnd);
        attachType(secondEnd, firstEnd);

        // The second end is placed first, so the first end's placement can see whether the
        // association now owns it.
        attachEnd(secondEnd, firstEnd);
        attachEnd(firstEnd, secondEnd);

        result = association;

        String varId = node.getName();
        // The node value under the key built from this variable's name holds a binding for the
        // association's memberEnd, if one was registered.
        Object negMemberEnd = node.getValues().get(new StringBuilder().append("${").append(varId).append(".element.association.memberEnd}").toString());
        if ((negMemberEnd instanceof ElementBinding))
        {
          ElementBinding memberEndBinding = (ElementBinding)negMemberEnd;
          ObjectValue memberEndHolder = memberEndBinding.getHolder();
          Object memberEndValue = memberEndHolder.getValue();
          // The swap happens only while the holder still contains the binding itself, that is,
          // before it has resolved; a resolved value is left in place.
          if (memberEndValue == memberEndBinding)
          {
            ModelMapper.TrackedList ownedEnds = new ModelMapper.TrackedList<>();

            ownedEnds.addAll(association.getMemberEnds());
            memberEndHolder.setValue(ownedEnds);
          }
        }
      }

      return result;
    }

    /**
     * With no owner on start, start goes into the ownedAttribute list of end's type, if that type
     * has one and the association owns end. Otherwise the association's ownedEnds gets start. An
     * owner that is neither end's type nor the association is reported.
     */
    private void attachEnd(Property start, Property end) {
      Association assoc = start.getAssociation();
      Element startOwner = start.getOwner();
      Type endType = end.getType();
      Classifier ownerClass = (endType instanceof Classifier) ? (Classifier)endType : null;
      if (startOwner == null) {
        if (ownerClass != null)
        {
          if (end.getOwner() == assoc) {
            EStructuralFeature attrFeature = ownerClass.eClass().getEStructuralFeature(UMLPackage.Literals.INTERFACE__OWNED_ATTRIBUTE.getName());
            EList owned = attrFeature == null ? null : (EList)ownerClass.eGet(attrFeature);
            if (owned != null) {
              owned.add(start);
              return;
            }
          }
        }
        assoc.getOwnedEnds().add(start);
      } else if ((ownerClass != null) && (startOwner != ownerClass) && (startOwner != assoc))
      {
        ErrorReporter.getDefault().report(ReverseMessage.INCONSISTENT_ASSOCIATION_END_OWNER, new Object[] { start, startOwner, end, ownerClass });
      }
    }

    /**
     * An untyped start takes the owner of end as its type when that owner is a Type and not the
     * association. Example: end owned by class A and start untyped gives start type A. If no such
     * owner exists, the missing type is reported, and a type that differs from A is reported as
     * inconsistent.
     */
    private void attachType(Property start, Property end) {
      Association assoc = start.getAssociation();
      Type startType = start.getType();
      Element endOwner = end.getOwner();
      Type endType = (endOwner != assoc) && ((endOwner instanceof Type)) ? (Type)endOwner : null;
      if (startType == null) {
        if (endType != null)
          start.setType(endType);
        else
          ErrorReporter.getDefault().report(ReverseMessage.ASSOCIATION_END_WITHOUT_TYPE, new Object[] { start });
      }
      else if ((endType != null) && (endType != startType))
        ErrorReporter.getDefault().report(ReverseMessage.INCONSISTENT_ASSOCIATION_END_TYPE, new Object[] { start, startType, end, endType });
    }

    @Override
    public boolean accepts(String feature)
    {
      // Only the name and memberEnd features are collected; putValue drops every other feature.
      if ((!AssociationFactory.NAME_FEATURE.equals(feature)) && (!AssociationFactory.MEMBER_END_KEY.equals(feature)))
      {
        return false;
      }return true;
    }
  }
}
