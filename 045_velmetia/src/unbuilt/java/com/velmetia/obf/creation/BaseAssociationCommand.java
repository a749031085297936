/*
 * Creates a UML association between the classifiers behind a diagram source and target, builds its
 * two member ends, and draws it. createAssociation asks the diagram's classification which end, if
 * any, the association itself owns. It then places the association in a package and builds the
 * ends through overridable hooks, which subclasses use to adjust multiplicity and aggregation.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.commands.RelationshipCommandBase;
import com.velmetia.obf.config.ImageKeys;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.elements.ElementType;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.obf.util.CastUtils.AssociationCase;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.obf.util.NameUtil;

import java.util.List;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

public class BaseAssociationCommand<T extends Association> extends
        RelationshipCommandBase<Association> {
    
    public BaseAssociationCommand(String label, DiagramEditor editingDomain, ElementType elementType) {
        super(label, editingDomain, elementType);
    }
    
    public BaseAssociationCommand(DiagramEditor editingDomain,
            ElementType elementType) {
        super(Messages.CreateAssociationCommand_0, editingDomain, elementType);
    }

    @Override
    public void doExecute() {
        // Null means the source or the target did not resolve to a classifier; in that case
        // nothing is recorded, drawn or refreshed.
        Association association = createAssociation();
        if (null != association) {
            setCreatedElement(association);
            createDiagramElement(association);
            refreshDiagram();
        }
    }
    
    @Override
    public boolean canCreate() {
        Object source = getEditingDomain().resolve(getSourceElement());
        Object target = getEditingDomain().resolve(getTargetElement());
        return super.canCreate() && (source instanceof Classifier)
                && (target instanceof Classifier);
    }
    
    protected Association createAssociation() {
        Object source = getEditingDomain().resolve(getSourceElement());
        Object target = getEditingDomain().resolve(getTargetElement());
        if (!(source instanceof Classifier) || !(target instanceof Classifier)) {
            return null;
        }

        Classifier sourceType = (Classifier) source;
        Classifier targetType = (Classifier) target;
        Association association = createEmptyAssociation();

        // By default the end typed by the source becomes an attribute of the target, and the end
        // typed by the target becomes an attribute of the source; the association goes into the
        // source's package. For example, source Order and target Customer give Customer.order and
        // Order.customer.
        Classifier aggregate = sourceType;
        Classifier owner = targetType;
        Classifier packageOwner = aggregate;

        // the diagram decides which end, if any, the association itself owns
        AssociationCase currentCast = CastUtils.getInstance().classify((Element)
                getDiagramContext().getDiagram().getElement(), sourceType, targetType);
        switch (currentCast) {
            // The association owns the end typed by the source: createMemberEnd receives the
            // association as owner, so that end goes into its navigable owned ends instead of the
            // target's attributes.
            case ASSOCIATION_OWNS_SOURCE_END:
                owner = association;
                break;
            // The association owns the end typed by the target instead, so the package is taken
            // from the target, which is the one classifier still owning an end.
            case ASSOCIATION_OWNS_TARGET_END:
                aggregate = association;
                packageOwner = owner;
                break;
            default:
                break;
        }

        addToPackage(packageOwner, association);
        createOwnedEnd(owner, sourceType, association);
        createAggregateEnd(aggregate, targetType, association);
        return association;
    }

    protected Property createAggregateEnd(Classifier aggregate,
            Classifier sourceType, Association association) {
        Property aggregateEnd = createMemberEnd(aggregate, sourceType, association, true);
        applyMultiplicity(aggregateEnd, true);
        return aggregateEnd;
    }

    protected Property createOwnedEnd(Classifier owner, Classifier sourceType,
            Association association) {
        // Both hooks pass true to createMemberEnd, so a classifier owner gets an attribute end and
        // the association owner gets a navigable owned end.
        Property ownedEnd = createMemberEnd(owner, sourceType, association, true);
        applyMultiplicity(ownedEnd, false);
        return ownedEnd;
    }
    
    protected void applyMultiplicity(Property property, boolean forAggregate) {
        try {
            // Aggregate ends and owned ends each read their own default multiplicity text from
            // preferences, and parseBounds must yield the lower bound at index 0 and the upper at
            // index 1. On any failure, such as an unparsable preference, the error is logged and
            // the end gets lower 0 and upper -1, which UML2 reads as 0..*.
            Integer[] multiplicities = Cardinality.parseBounds(forAggregate ? ImageKeys
                    .getDefaultEndMultiplicity() : ImageKeys.getDefaultOwnedMultiplicity(), true);
            property.setLower(multiplicities[0]);
            property.setUpper(multiplicities[1]);
        } catch (Exception e) {
            UmlLabLogger.getInstance().log("Unable to apply default multiplicity from preferences",
                    e); //$NON-NLS-1$
            property.setLower(0);
            property.setUpper(-1);
        }
    }
    
    protected void addToPackage(Classifier owner,
            Association association) {
        // The owner's nearest package is used; when the owner sits outside any package, the
        // association becomes a root object of the owner's resource instead.
        Package owningPackage = owner.getNearestPackage();
        if (owningPackage != null) {
            association.setPackage(owningPackage);
        } else {
            owner.eResource().getContents().add(association);
        }
    }

    protected Association createEmptyAssociation() {
        Association association = UMLFactory.eINSTANCE.createAssociation();
        association.setName(""); //$NON-NLS-1$
        return association;
    }

    /**
     * An end owned by the association is built by createAssociationEnd, where isAggregate serves
     * as the navigability flag. An end owned by a classifier needs isAggregate true and is built
     * as an attribute linked back to the association; otherwise IllegalArgumentException is
     * thrown.
     */
    protected Property createMemberEnd(Classifier owner, Classifier sourceType,
            Association association, boolean isAggregate) {
        Property property;
        String propertyName = propertyNameFor(sourceType);
        if (owner == association) {
            property = createAssociationEnd(association, sourceType, propertyName, isAggregate);
        } else if (isAggregate) {
            property = createAttributeEnd(owner, sourceType, propertyName);
            property.setAssociation(association);
        } else {
            throw new IllegalArgumentException();
        }

        return property;
        
    }

    protected String propertyNameFor(Classifier sourceType) {
        String propertyName = ""; //$NON-NLS-1$
        try {
            String typeName = sourceType.getName();
            // Lower-cases only the first letter of the type name, so 'OrderItem' becomes
            // 'orderItem'. A null or empty name throws inside the try; the error is logged and an
            // empty name is returned.
            String prefix = typeName.substring(0, 1).toLowerCase();
            String suffix = typeName.substring(1);
            propertyName = prefix + suffix;
        } catch (Exception e) {
            UmlLabLogger.getInstance().log("Error calculating property name: '" + e.getMessage() + "'", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return propertyName;
    }

    protected Property createAttributeEnd(Classifier owner,
            Classifier sourceType, String propertyName) {
        Property property = UMLFactory.eINSTANCE.createProperty();
        ((List<Property>) owner.eGet(owner.eClass().getEStructuralFeature("ownedAttribute"))).add(property); //$NON-NLS-1$
        property.setName(NameUtil.uniqueName(owner, propertyName, false));
        property.setType(sourceType);
        return property;
    }

    protected Property createAssociationEnd(Association association,
            Classifier sourceType, String propertyName, boolean isNavigable) {
        Property property = UMLFactory.eINSTANCE.createProperty();
        if (isNavigable) {
            association.getNavigableOwnedEnds().add(property);
        } else {
            association.getOwnedEnds().add(property);
        }
        // The name is used as given; only attribute ends pass through NameUtil.uniqueName.
        property.setName(propertyName);
        property.setType(sourceType);
        property.setLower(0);
        property.setUpper(-1);
        return property;
    }
    
}
