/*
 * Moves a classifier or package into a package the user connected it to on the diagram, then hands
 * the diagram link between them to two optional link commands. Callers must set the owner package
 * and element parts through the setters before execution. The connection commands may stay null,
 * which only produces warnings. doExecute changes ownership in the model and schedules
 * updateConnections, which finds the link and runs each supplied command on it.
 */
package com.velmetia.obf.creation;

import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramLink;
import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.palette.DiagramContext;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.classifier.editparts.PackageEditPart;
import com.velmetia.obf.log.ErrorLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.obf.view.LinkCommand;

public class CreatePackageContainmentCommand extends RequestCommandBase<DiagramLink>
{
	private PackageEditPart ownerPackage;
	private AbstractNodeEditPart element;
	/**
	 * Both link commands receive the same link, the first command before the second.
	 */
	private LinkCommand firstConnectionCommand;
	private LinkCommand secondConnectionCommand;
	
	public CreatePackageContainmentCommand(DiagramContext editingDomain)
	{
		super(Messages.CreatePackageContainmentCommand_0, editingDomain);
	}

	public void setOwnerPackage(PackageEditPart p)
	{
		this.ownerPackage = p;
	}
	
	public void setElement(AbstractNodeEditPart part)
	{
		this.element = part;
	}

	public void setFirstConnectionCommand(LinkCommand firstConnectionCommand)
	{
		this.firstConnectionCommand = firstConnectionCommand;
	}

	public void setSecondConnectionCommand(LinkCommand secondConnectionCommand)
	{
		this.secondConnectionCommand = secondConnectionCommand;
	}

	@Override
	public void doExecute()
	{
		// The casts assume the owner part maps to a Package and the element part to a
		// PackageableElement; either mismatch throws ClassCastException.
		org.eclipse.uml2.uml.Package firstUmlElem = (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(ownerPackage);
		PackageableElement secondUmlElem = (PackageableElement) DiagramUtils.getModelElementOf(element);

		if (secondUmlElem instanceof Classifier)
		{
			// Adding the classifier to the owned types moves it, because an EMF containment list
			// takes an element from its previous container.
			firstUmlElem.getOwnedTypes().add((Classifier) secondUmlElem);
			getDiagramModel().schedule(new Runnable()
			{
				@Override
				public void run()
				{
					updateConnections();
				}
			});
		}
		else if (secondUmlElem instanceof org.eclipse.uml2.uml.Package)
		{
			// The element may already contain the owner, for example when package A is dropped
			// into its own child B. In that case B is first moved under the root package, so
			// nesting A in B makes no containment cycle.
			if (firstUmlElem.allOwningPackages().contains(secondUmlElem))
			{
				firstUmlElem.setNestingPackage(CastUtils.rootPackage(firstUmlElem));
			}
			firstUmlElem.getNestedPackages().add((org.eclipse.uml2.uml.Package) secondUmlElem);
			getDiagramModel().schedule(new Runnable()
			{
				@Override
				public void run()
				{
					updateConnections();
				}
			});
		}
		else
		{
			ErrorLogger.getDefault().error(Messages.CreatePackageContainmentCommand_1,
					new RuntimeException(), 
					new Object[]{((Object) secondUmlElem).getClass().getSimpleName()});
		}
	}

	private void updateConnections()
	{
		// With neither command set there is nothing to apply, so the method warns and stops.
		if (firstConnectionCommand == null && secondConnectionCommand == null)
		{
			ErrorLogger.getDefault().warning(Messages.CreatePackageContainmentCommand_2,
					new RuntimeException(), new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), 
					LinkCommand.class.getSimpleName()});
			return;
		}

		DiagramLink theViewLink = null;
		// The first DiagramLink from the owner package whose target node is the element's model is
		// the one used; other connection kinds are skipped.
		for (DiagramElement connection : (List<DiagramElement>) (List) ownerPackage.getModelSourceConnections())
		{
			if (!(connection instanceof DiagramLink))
			{
				continue;
			}
			DiagramLink connectionView = (DiagramLink) connection;
			if (connectionView.getTargetNode() == this.element.getModel())
			{
				theViewLink = connectionView;
				break;
			}
		}

		if (theViewLink != null)
		{
			if (firstConnectionCommand != null)
			{
				firstConnectionCommand.setLink(theViewLink);
				firstConnectionCommand.execute();
			}
			else
			{
				ErrorLogger.getDefault().warning(Messages.CreatePackageContainmentCommand_3,
						new RuntimeException(), new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), 
						LinkCommand.class.getSimpleName()});
			}

			if (secondConnectionCommand != null)
			{
				secondConnectionCommand.setLink(theViewLink);
				secondConnectionCommand.execute();
			}
			else
			{
				ErrorLogger.getDefault().warning(Messages.CreatePackageContainmentCommand_4,
						new RuntimeException(), new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), 
						LinkCommand.class.getSimpleName()});
			}
		}
		else
		{
			// With no matching link, neither command runs.
			ErrorLogger.getDefault().warning(Messages.CreatePackageContainmentCommand_5,
					new RuntimeException(), new Object[0]);
		}
	}
}
