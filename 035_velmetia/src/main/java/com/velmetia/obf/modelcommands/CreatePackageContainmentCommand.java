/*
 * Moves a classifier or a package into the package shown by a package edit part, then hands the
 * matching containment connection to up to two figure commands. The setters must be called before
 * execution: doExecute reads the owner part and member part at once. addContainmentLinks, run
 * later from the context's queue, reads the figure commands and the owner part's target
 * connections. A member of any other kind is only logged.
 */
package com.velmetia.obf.modelcommands;

import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.PackageableElement;

import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.editparts.PackageEditPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.command.ResultAwareCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;

/**
 * A Generalization2 is created to indicate that a package contains a
 * classifier or another package.
 */
public class CreatePackageContainmentCommand extends ElementCommand<Generalization2> {

	public CreatePackageContainmentCommand(ClassDiagramEditor editor) {
		super(Messages.CreatePackageContainmentCommand_0, editor);
	}

	/**
	 * Edit part of the package that receives the member; its model element must be a UML Package,
	 * or the cast in doExecute fails.
	 */
	private PackageEditPart ownerPackage;
	public void setOwnerPackage(PackageEditPart ownerPackage) {
		this.ownerPackage = ownerPackage;
	}

	/**
	 * Edit part of the element being moved; its model is also compared with each connection's
	 * contained item.
	 */
	private AbstractModelElementEditPart member;
	public void setMember(AbstractModelElementEditPart member) {
		this.member = member;
	}

	/**
	 * Command given the found connection and executed; may be null if nestedFigure is set.
	 */
	private ResultAwareCommand ownerFigure;
	public void setOwnerFigure(ResultAwareCommand ownerFigure) {
		this.ownerFigure = ownerFigure;
	}

	/**
	 * Second command given the same connection; may be null if ownerFigure is set.
	 */
	private ResultAwareCommand nestedFigure;
	public void setNestedFigure(ResultAwareCommand nestedFigure) {
		this.nestedFigure = nestedFigure;
	}


	public void doExecute() {
		// Both casts assume the parts' model elements are a Package and a PackageableElement.
		org.eclipse.uml2.uml.Package model = (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(ownerPackage);
		PackageableElement memberModel = (PackageableElement) DiagramUtils.getModelElementOf(member);

		if( memberModel instanceof Classifier ){
			model.getOwnedTypes().add((Classifier)memberModel);
			// The link step is deferred to the context's queue, so it runs after this model change
			// rather than inside doExecute.
			getContext().queueRunnable(new Runnable() {
				@Override
				public void run() {
					addContainmentLinks();
				}
			});
		}else if( memberModel instanceof org.eclipse.uml2.uml.Package ){
			// If the member package already encloses the owner, nesting the member under the owner
			// would create a cycle, so the owner is first moved to its root package. Example:
			// moving package A into its child B reparents B to the root, then puts A under B.
			if( model.allOwningPackages().contains(memberModel) ){
				model.setNestingPackage(ClassifierUtil.getRootPackage(model));
			}
			model.getNestedPackages().add((org.eclipse.uml2.uml.Package)memberModel);
			// Links are drawn later through the advisor's queue. addContainmentLinks expects the
			// Generalization2 to be among the owner part's target connections by then.
			getContext().queueRunnable(new Runnable() {
				@Override
				public void run() {
					addContainmentLinks();
				}
			});
		}else{
			// The member's simple class name goes into the log message; the model is not changed
			// and no runnable is queued.
			UmlLabLogger.getInstance().log(Messages.CreatePackageContainmentCommand_1, new RuntimeException(), new Object[]{memberModel.getClass().getSimpleName()});
		}
	}

	/**
	 * I add links between a package and its members.
	 */
	private void addContainmentLinks(){
		// With neither figure command set there is nothing to run, so the connection search is
		// skipped.
		if( ownerFigure==null && nestedFigure==null ){
			UmlLabLogger.getInstance().warn(Messages.CreatePackageContainmentCommand_2, new RuntimeException(),
			new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), ResultAwareCommand.class.getSimpleName()});
			return;
		}
		// Stays null if no target connection of the owner part matches the member.
		Generalization2 containmentConnection = null;
		// find the first containment connection of the package whose contained item is
		// the member's model (a containment runs from the contained item to the package)
		for( DiagramObject connection : (List<DiagramObject>) (List) ownerPackage.getModelTargetConnections() ){
			if( !(connection instanceof Generalization2) ){
				continue;
			}
			Generalization2 realConnection = (Generalization2) connection;
			// Identity comparison with the member part's model; the first match wins and ends the
			// loop.
			if( realConnection.getContainedItem()==member.getModel() ){
				containmentConnection = realConnection;
				break;
			}
		}
		// Create the link
		if( containmentConnection!=null ){
			// Each figure command is set and run on its own; a missing one is only warned about
			// and does not stop the other.
			if (ownerFigure != null) {
				ownerFigure.setElement(containmentConnection);
				ownerFigure.execute();
			} else {
				UmlLabLogger.getInstance().warn(Messages.CreatePackageContainmentCommand_3, new RuntimeException(), new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), ResultAwareCommand.class.getSimpleName()});
			}
			if (nestedFigure != null) {
				nestedFigure.setElement(containmentConnection);
				nestedFigure.execute();
			} else {
				UmlLabLogger.getInstance().warn(Messages.CreatePackageContainmentCommand_4, new RuntimeException(), new Object[]{CreatePackageContainmentCommand.class.getSimpleName(), ResultAwareCommand.class.getSimpleName()});
			}
		}else{
			// If no matching connection exists yet, neither figure command runs.
			UmlLabLogger.getInstance().warn(Messages.CreatePackageContainmentCommand_5, new RuntimeException(), new Object[0]);
		}
	}
}
