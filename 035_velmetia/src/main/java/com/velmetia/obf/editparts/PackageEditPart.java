/*
 * Shows a UML package as a figure with a tab and a body compartment, each fitted with its own
 * shadow listener, which deactivate removes again. refreshVisuals writes the package name and,
 * when a model element exists, its qualified name as a tooltip. The source and target connection
 * lists extend super's lists with containment, import and merge edges, each added only when both
 * the edge and its relevant end are shown. Name lookups map only the NAME handle to the figure's
 * name label.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagram.ui.ElementFigureStyler;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.figures.NameCompartment;
import com.velmetia.diagrams.classdiagram.figures.PackageFigure;
import com.velmetia.diagrams.editpolicies.ExplorativeBrowsingEditPolicy;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editpolicies.ConnectionEditPolicy2;
import com.velmetia.diagrams.editpolicies.PackageableElementContainerEditPolicy;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.PackageMerge;
import com.velmetia.uml.diagrams.classifier.Package;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public class PackageEditPart extends AbstractNodeEditPart 
{

	@Override
	protected AbstractFigureStyler<? extends AbstractModelElementEditPart, ? extends IFigure> createFigureRefresher()
	{
		// The plain element styler: the package figure is no gradient rectangle.
		return new ElementFigureStyler<PackageEditPart, PackageFigure>();
	}

	@Override
	protected IFigure createContentFigure()
	{
		final PackageFigure packageFigure = new PackageFigure(this);
		// The tab and the body each get a listener, which is registered and given its shadow at
		// once. The references are kept so that deactivate can undo both.
		nameListener = new ShadowFigureListener(packageFigure.getTabFigure());
		packageFigure.getTabFigure().addFigureListener(nameListener);
		nameListener.addShadow();
		
		contentListener = new ShadowFigureListener(packageFigure.getBodyCompartment());
		packageFigure.getBodyCompartment().addFigureListener(contentListener);
		contentListener.addShadow();
		return packageFigure;
	}

	/**
	 * Both fields are set only in createContentFigure, so they stay null until the figure exists;
	 * deactivate checks for that.
	 */
	ShadowFigureListener nameListener;
	ShadowFigureListener contentListener;
	
	@Override
	public void deactivate()
	{
		//unregister all updaters
		if (nameListener != null) {
			// The shadow is removed before the listener is detached, and super.deactivate runs
			// after both.
			nameListener.removeShadow();
			((PackageFigure) getContentFigure()).getTabFigure().removeFigureListener(nameListener);
		}
		if (contentListener != null) {
			contentListener.removeShadow();
			((PackageFigure) getContentFigure()).getBodyCompartment().removeFigureListener(contentListener);
		}
		super.deactivate();
	}
	
	@Override
	protected ShadowFigureListener createShadowListener(IFigure figure)
	{
		// Always null: the tab and the body carry their own shadow listeners.
		return null;
	}

	public Command createDeleteCommand(GroupRequest request)
	{
		Element element = getUmlElement();

		// With no UML element behind this part, no delete command is produced.
		if (element == null)
			return null;
		return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, Messages.PackageEditPart_0 );
	}

	protected Package getPackageModel()
	{
		// The model must be this plugin's Package type; another model type throws
		// ClassCastException here.
		return (Package) getModel();
	}

	public Label getNameLabel()
	{
		return ((PackageFigure) getContentFigure()).getNameLabel();
	}

	@Override
	protected void createEditPolicies()
	{
		super.createEditPolicies();
		// The container policy handles packageable children, the node policy handles connections,
		// and a further policy is installed under a custom role key.
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new PackageableElementContainerEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ConnectionEditPolicy2());
		installEditPolicy("explorativeBrowsingRole", new ExplorativeBrowsingEditPolicy());
	}

	@Override
	protected void refreshVisuals()
	{
		super.refreshVisuals();
		// update package name
		((PackageFigure) getContentFigure()).setPackageName(((Package) getModel())
		    .getName());
		
		// The tooltip is set only when a model element exists, and that element is cast to a UML
		// Package.
		if (((Package) getModel()).getModelElement() != null) {
			((PackageFigure) getContentFigure()).getNameCompartment().setToolTip(new Label(((org.eclipse.uml2.uml.Package) ((Package) getModel()).getModelElement()).getQualifiedName()));
		}
		
		refreshDecoration();
	}


	public ElementPart findModelAt(Point location)
	{
		// A null location gives null; otherwise the figure found at the point is mapped through
		// findModel.
		if (location == null)
			return null;
		return findModel(((PackageFigure) getContentFigure()).findFigureAt(location));
	}

	public IFigure findFigure(ElementPart position)
	{
		// Only NAME has a figure here; every other handle gives null.
		if (position == null)
			return null;
		IFigure result = null;
		switch (position)
		{
		case NAME:
			result = ((PackageFigure) getContentFigure()).getNameLabel();
			break;
		default:
			return null;
		}
		return result;
	}

	public ElementPart findModel(IFigure figure) {
		PackageFigure fig = (PackageFigure) getContentFigure();
		// A null figure also counts as NAME, so a point where findFigureAt finds nothing maps to
		// the name.
		if( figure == null
		   || figure == fig.getNameLabel() 
		   ) 
		{
			return ElementPart.NAME;
		}
		return ElementPart.NONE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<EdgeElement> getModelSourceConnections()
	{
		final Package packageModel = (Package) getModel();
		// Edges are appended to the list that super returns.
		List<EdgeElement> result = super.getModelSourceConnections();

		Generalization2 con = packageModel.getContainment();
		// The containment edge is added only when it and its enclosing item are both shown.
		if (con != null
				&& DiagramUtils.isShown(con) 
				&& DiagramUtils.isShown(con.getEnclosingItem()))
		{
			result.add(con);
		}

		// An import's imported package is its package end; its importedPackage end is the
		// importing namespace, whose packageImports hold it.
		Iterator<PackageImport> importIter = packageModel.getPackageImports().iterator();
		for (; importIter.hasNext();)
		{
			PackageImport importModel = importIter.next();
			// An import is added only when the import and its package end are both shown.
			if (DiagramUtils.isShown(importModel)
					&& DiagramUtils.isShown(importModel.getPackage()))
			{
				result.add(importModel);
			}
		}

		Iterator<PackageMerge> mergeIter = packageModel.getPackageMerges().iterator();
		for (; mergeIter.hasNext();)
		{
			PackageMerge merge = mergeIter.next();
			// A merge is added only when it and its merged package are both shown.
			if (DiagramUtils.isShown(merge)
					&& DiagramUtils.isShown(merge.getMergedPackage()))
			{
				result.add(merge);
			}
		}

		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<EdgeElement> getModelTargetConnections()
	{
		Package packageModel = (Package) getModel();
		// These mirror the source side but use the list accessors, checking the contained item,
		// the imported package and the merging package.
		List<EdgeElement> result = super.getModelTargetConnections();

		Iterator<Generalization2> containmentIter = packageModel.getContainments().iterator();
		for (; containmentIter.hasNext();)
		{
			Generalization2 con = containmentIter.next();
			if (DiagramUtils.isShown(con)
					&& DiagramUtils.isShown(con.getContainedItem()))
			{
				result.add(con);
			}
		}

		Iterator<PackageImport> importIter = packageModel.getPackageImportList().iterator();
		for (; importIter.hasNext();)
		{
			PackageImport importModel = importIter.next();
			if (DiagramUtils.isShown(importModel)
					&& DiagramUtils.isShown(importModel.getImportedPackage()))
			{
				result.add(importModel);
			}
		}

		Iterator<PackageMerge> mergeIter = packageModel.getPackageMergeList().iterator();
		for (; mergeIter.hasNext();)
		{
			PackageMerge merge = mergeIter.next();
			if (DiagramUtils.isShown(merge)
					&& DiagramUtils.isShown(merge.getMergingPackage()))
			{
				result.add(merge);
			}
		}

		return result;
	}

	protected NameCompartment getCompartment()
	{
		return ((PackageFigure) getContentFigure()).getNameCompartment();
	}

	public boolean isBrowsable()
	{
		// Always true for packages.
		return true;
	}
}
