package com.velmetia.editor.handlers;

import java.util.Collection;

import com.velmetia.obf.association.ClassDiagramSelection;
import com.velmetia.uml.dialog.ElementSelectionDialog;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;

/**
 * This command handler allows the user to create diagram elements by clicking
 * on the diagram and selecting a UML model element from a pop-up menu.
 */
public class ElementChooserHandler extends AbstractHandler {

  /** The chooser dialog window that we are opening */
  private ElementSelectionDialog<? extends Element> chooser;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
   */
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // Open up a dialog that will allow the user to choose an element
    ClassDiagramEditor diagram = (ClassDiagramEditor) HandlerUtil
        .getActiveEditor(event);
    Shell shell = HandlerUtil.getActiveShell(event);
    // The cursor position is read when the command runs, in display coordinates.
    Point displayCursorLocation = shell.getDisplay().getCursorLocation();
    // The active editor must be a ClassDiagramEditor and must adapt to a GraphicalViewer;
    // otherwise the casts or the toControl call below fail.
    GraphicalViewer viewer = (GraphicalViewer) diagram
        .getAdapter(GraphicalViewer.class);
    // This converts display coordinates to coordinates relative to the viewer control. For
    // example, if the control's origin is at display (100, 50), a cursor at (130, 80) becomes (30,
    // 30).
    Point cursorLocation = viewer.getControl().toControl(
        displayCursorLocation);
    // The dialog is kept in the field so that getChosenElements and getAlternativeElements can
    // read it after execute returns. Each execution replaces the previous dialog.
    chooser = createChooser(diagram, shell, (new org.eclipse.draw2d.geometry.Point(
        cursorLocation)));
    // When the dialog is cancelled, nothing is executed and the handler still returns null.
    if (chooser.open() == Window.OK) {
      try {
        chooser.execute();
      } catch (OperationExecutor.OperationException e) {
        // Command failures are rethrown as ExecutionException, keeping the message and the cause.
        throw new ExecutionException(e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * Returns the elements chosen in the dialog.
   * 
   * @return the chosen elements, or <code>null</code> if no chooser was opened
   */
  protected Collection<? extends Element> getChosenElements() {
    // This stays null until the first execute. After a cancelled dialog it still reads from that
    // dialog.
    return (chooser != null) ? chooser.getAddedElements() : null;
  }

  /**
   * Returns the alternative elements of the dialog.
   * 
   * @return the alternative elements, or <code>null</code> if no chooser was
   *         opened
   */
  protected Collection<? extends Element> getAlternativeElements() {
    return (chooser != null) ? chooser.getRemovedElements() : null;
  }

  /**
   * Creates the Element chooser dialog window. This method can be overridden
   * to open another chooser dialog in a subclass.
   * 
   * @param diagram
   *              The diagram that is being edited
   * @param shell
   *              The shell to display the dialog in
   * @param nodeLocation
   *              The location that the element should be displayed
   * @return The chooser dialog
   */
  protected ElementSelectionDialog<? extends Element> createChooser(
      ClassDiagramEditor diagram, Shell shell,
      org.eclipse.draw2d.geometry.Point nodeLocation) {
    // This is the default chooser. Subclasses override it to show another dialog at the same
    // location.
    return new ClassDiagramSelection(
        shell, diagram, nodeLocation);
  }

}
