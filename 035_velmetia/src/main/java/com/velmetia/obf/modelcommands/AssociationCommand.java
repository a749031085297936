package com.velmetia.obf.modelcommands;

import com.velmetia.obf.diagram.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a UML association between the classifiers behind the source and target diagram ends,
 * then adds its diagram element and completes the connection.
 */
public class AssociationCommand<T extends Association> extends LinkCommand<Association>
{
	public AssociationCommand(final String name, final DiagramEditor ed, final ElementKind type)
	{
		super(name, ed, type);
	}

	public AssociationCommand(final DiagramEditor ed, final ElementKind type)
	{
		this(Messages.CreateAssociationCommand_0, ed, type);
	}

	public void doExecute()
	{
		final Association assoc = buildAssociation();
		
		// buildAssociation returns null when either end does not resolve to a Classifier; then no
		// result is set and nothing is drawn.
		if (assoc != null)
		{
			setResult(assoc);
			
			// Create the diagram element
			insertIntoDiagram(assoc);
			executeCompanionCommands();
		}
	}

	@Override
	public boolean canExecute() {
		final Object src = getContext().getElementFor(getSource());
		final Object tgt = getContext().getElementFor(getTarget());
		// Both ends must resolve to Classifiers, the same test buildAssociation makes, so an
		// accepted connection is one it can build.
		return super.canExecute() && src instanceof Classifier && tgt instanceof Classifier;
	}

	protected Association buildAssociation()
	{
		final Object _src = getContext().getElementFor(getSource());
		final Object _tgt = getContext().getElementFor(getTarget());
		
		if ((_src instanceof Classifier) && (_tgt instanceof Classifier))
		{
			final Classifier src = (Classifier)_src;
			final Classifier tgt = (Classifier)_tgt;
			final Association assoc = createAssociation();
			// By default each end is an attribute of the opposite classifier: the target end lives
			// in src, the source end in tgt, and the association goes into the package of src.
			Classifier targetEndOwner = src;
			Classifier sourceEndOwner = tgt;
			Classifier packageOwner = targetEndOwner;
			
			final ClassifierUtil.EndOwnership kind = ClassifierUtil.getInstance().getEndOwnership((Element)getEditor().getDiagram().getModelElement(), src, tgt);
			
			switch (kind)
			{
				case ASSOCIATION_OWNS_SOURCE_END:
					sourceEndOwner = assoc;
					break;
				
				// When the association owns the target end, src holds no property, so the
				// association is placed in the package nearest tgt instead.
				case ASSOCIATION_OWNS_TARGET_END:
					targetEndOwner = assoc;
					packageOwner = sourceEndOwner;
					break;
				
				default:
					break;
			}
			
			placeAssociation(packageOwner, assoc);
			
			createSourceEnd(sourceEndOwner, src, assoc);
			createTargetEnd(targetEndOwner, tgt, assoc);
			
			return assoc;
		}
		
		return null;
	}
	
	protected Property createTargetEnd(final Classifier parent, final Classifier tgt, final Association assoc)
	{
		final Property p2 = createEnd(parent, tgt, assoc, true);
		applyMultiplicity(p2, true);
		return p2;
	}
	
	protected Property createSourceEnd(final Classifier parent, final Classifier src, final Association assoc)
	{
		// Both ends are created navigable; createEnd throws for a non-navigable end owned by a
		// classifier.
		final Property p1 = createEnd(parent, src, assoc, true);
		applyMultiplicity(p1, false);
		return p1;
	}
	
	protected void applyMultiplicity(final Property end, final boolean target)
	{
		try
		{
			final String multStr = target ?
						DiagramUtils.defaultTargetRoleCardinality() : DiagramUtils.defaultSourceRoleCardinality() ;
						
			// mult[0] is the lower bound and mult[1] the upper bound.
			final Integer[] mult = Cardinality.parseBounds(multStr, true);
			
			end.setLower(mult[0]);
			end.setUpper(mult[1]);
			
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Unable to apply default multiplicity from preferences", e, new Object[0]);
			end.setLower(0);
			end.setUpper(-1);
		}
	}

	protected void placeAssociation(final Classifier endPt, final Association assoc)
	{
		org.eclipse.uml2.uml.Package pkg = endPt.getNearestPackage();
		
		if (pkg != null)
		{
			assoc.setPackage(pkg);
		}
		else
		{
			// With no enclosing package the association becomes a root object of the endpoint's
			// resource.
			endPt.eResource().getContents().add(assoc);
		}
	}

	protected Association createAssociation()
	{
		final Association a = UMLFactory.eINSTANCE.createAssociation();
		a.setName("");
		return a;
	}
	
	protected Property createEnd(final Classifier owner, final Classifier type, final Association assoc, final boolean nav)
	{
		final String propertyNameFor = propertyNameFor(type);
		Property p;
		
		// An association-owned end goes into the association's ends; any other end becomes an
		// attribute of its owner linked to the association.
		if (owner == assoc)
		{
			p = createOwnedEnd(assoc, type, propertyNameFor, nav);
		}
		else if (nav)
		{
			p = createOwnedAttribute(owner, type, propertyNameFor);
			p.setAssociation(assoc);
		}
		else
		{
			// A classifier-owned end must be navigable.
			throw new IllegalArgumentException();
		}
		
		return p;
	}
	
	protected String propertyNameFor(final Classifier type)
	{
		// Stays empty if the type name is null or empty; the exception is logged. Example:
		// "Customer" gives "customer".
		String oName = "";
		
		try
		{
			final String name = type.getName();
			oName = name.substring(0,1).toLowerCase() + name.substring(1);
		}
		catch (Exception e)
		{
			UmlLabLogger.getInstance().log("Error calculating property name: '"+e.getMessage()+"'", e, new Object[0]);
		}
		
		return oName;
	}
	
	protected Property createOwnedAttribute(final Classifier owner, final Classifier type, final String pname)
	{
		final Property p = UMLFactory.eINSTANCE.createProperty();
		owner.getAttributes().add(p);
		p.setName(UniqueNames.uniqueNameInNamespaceWithFlag(owner, pname, false));
		p.setType(type);
		
		return p;
	}

	protected Property createOwnedEnd(final Association a, final Classifier type, final String pname, final boolean nav)
	{
		final Property p = UMLFactory.eINSTANCE.createProperty();
		
		if (nav)
			a.getNavigableOwnedEnds().add(p);
		else
			a.getOwnedEnds().add(p);
			
		// Association-owned ends keep the name as given and start at 0..*; applyMultiplicity later
		// replaces these bounds.
		p.setName(pname);
		p.setType(type);
		p.setLower(0);
		p.setUpper(-1);
		
		return p;
	}
}
