package com.velmetia.editor.handlers;

import com.velmetia.obf.association.MetaclassSelection;
import com.velmetia.uml.dialog.ElementSelectionDialog;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.NamedElement;

/**
 * This command handler allows the user to create metaclasses by clicking on the
 * diagram and selecting from a pop-up menu.
 */
public class MetamodelChooserHandler extends ElementChooserHandler {

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // Load the UML metamodel before the chooser is opened.
    NullProgressMonitor monitor = new NullProgressMonitor();
    // The metamodel is loaded before super.execute, which creates and opens the chooser, so the
    // dialog can offer its metaclasses. The load runs on every execution, and the
    // NullProgressMonitor neither reports progress nor lets the user cancel it.
    UmlLabPlugin.getInstance().getManagerService()
        .loadPackage("pathmap://UML_METAMODELS/UML.metamodel.uml", monitor);
    return super.execute(event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velmetia.editor.handlers.ElementChooserHandler#createChooser
   * (com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor,
   * org.eclipse.swt.widgets.Shell,
   * org.eclipse.draw2d.geometry.Point)
   */
  @Override
  protected ElementSelectionDialog<? extends NamedElement> createChooser(
      ClassDiagramEditor diagram, Shell shell, Point nodeLocation) {
    // This overrides the base chooser so that the pop-up lists metaclasses. nodeLocation is
    // already in viewer control coordinates.
    return new MetaclassSelection(
        shell, diagram, nodeLocation);
  }

}
