/*
 * Turns attribute rows of a diagram into association edges. executeOnEditor walks the selected
 * diagram models and runs one inner command for each row whose model element is a Property. That
 * command creates the association in the model and inserts it into the diagram. It then hides the
 * attribute row by setting its style invisible, refreshes the diagram and flushes the viewer. When
 * auto-layout is enabled for the editor, it lays out just the new edge.
 */
package com.velmetia.editor.handlers;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.diagrams.handlers.AbstractDiagramHandler;
import com.velmetia.command.InsertIntoDiagramCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layoutjob.EditorSchedulingRule;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

/**
 * Converts selected attribute rows into associations. Each property is handled by its own command,
 * run through OperationExecutor.
 */
public class PropertyToReferenceHandler extends AbstractDiagramHandler {

  /**
   * An OperationException for one property stops the loop, so properties selected after it stay
   * unconverted while those before it remain converted.
   */
  public void executeOnEditor(ExecutionEvent event, DiagramEditor editor)
      throws ExecutionException {
    // The raw double cast skips generic checks, so every selected model must really be a
    // DiagramObject, or the loop throws ClassCastException.
    List<DiagramObject> allModels = (List<DiagramObject>) (List) getSelectedModels(event);
    for (DiagramObject currentModel : allModels) {
      Object obj = currentModel.getModelElement();
      // A selected model is skipped without notice unless its model element is a Property and the
      // model itself is an Property2.
      if (obj instanceof Property && currentModel instanceof Property2) {
        try {
          Property property = (Property) obj;
          Property2 attrModel = (Property2) currentModel;
          PropertyToReferenceTask command = new PropertyToReferenceTask(
              property, attrModel, editor);
          // Execute command
          OperationExecutor.getInstance().runOperation(command,
              null, null);
        } catch (OperationExecutor.OperationException e) {
          throw new ExecutionException(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Command that converts a property to a reference.
   */
  private final class PropertyToReferenceTask extends
      UmlCommand<UmlCommand.UmlCommandArguments> {

    private final Property property;
    private final DiagramEditor editor;
    /**
     * The diagram row whose style is hidden once the edge exists; if this or the editor is null,
     * only the model association is created and the diagram is left untouched.
     */
    private final Property2 diagramClassifier;

    private PropertyToReferenceTask(Property property,
        Property2 diagramClassifier, DiagramEditor editor) {
      super("Convert Property2 to Reference", null);
      this.property = property;
      this.diagramClassifier = diagramClassifier;
      this.editor = editor;
    }

    protected IStatus doExecute(IProgressMonitor monitor,
        IAdaptable info) throws ExecutionException, CoreException {

      // A null result means no association could be made; the error status returned next ends the
      // command before any diagram change.
      Association association = UmlLabUtil.createAssociationFor(property);

      if (association == null) {
        return new Status(
            IStatus.ERROR,
            "com.velmetia.diagrams.classdiagram.gef",
            "An error occured converting a property into a reference.");
      }

      if (editor != null && diagramClassifier != null) {
        EditDomain diagram = (EditDomain) editor
            .getAdapter(EditDomain.class);
        // Create a new connection
        InsertIntoDiagramCommand newCPCreateCommand = new InsertIntoDiagramCommand(
            editor, association);
        // The insertion runs on the edit domain's command stack, and the new diagram item is read
        // back from this same command object further down.
        diagram.getCommandStack().execute(newCPCreateCommand);
        // Hide property
        VisualStyle decorationContext = diagramClassifier
            .getStyle();
        // A row without a style gets a fresh one attached first, so hiding works whether or not a
        // style already existed.
        if (decorationContext == null) {
          decorationContext = DiagramsFactory.eINSTANCE
              .createVisualStyle();
          diagramClassifier.setStyle(decorationContext);
        }
        decorationContext.setVisible(false);
        // The refresh runs after the style change so the view reflects the hidden row; flush then
        // applies pending viewer updates before the edit part registry is searched for the new
        // edge.
        RefreshDiagramCommand cpCreateCommand = new RefreshDiagramCommand(
            editor);
        diagram.getCommandStack().execute(cpCreateCommand);
        GraphicalViewer viewer = (GraphicalViewer) editor
            .getAdapter(GraphicalViewer.class);
        viewer.flush();
        // arrange the new connection if the editor allows it
        DiagramObject diagramItem = newCPCreateCommand
            .getResult();
        // Layout is requested only when the inserted item is an edge, auto-layout is enabled for
        // this editor, and a graphical edit part is registered for it; otherwise no layout is
        // requested.
        if (diagramItem instanceof EdgeElement
            && LayoutPlugin.isAutoLayoutEnabled(editor)) {
          GraphicalViewer partViewer = AdapterUtil
              .getAdapter(editor, GraphicalViewer.class);
          Object itemPart = partViewer.getEditPartRegistry().get(
              diagramItem);
          if (itemPart instanceof GraphicalEditPart) {
            LayoutRequest request = new LayoutRequest();
            // The partial request names a single edit part, the new edge, and is animated.
            request.setPartial(true);
            request.setEditParts(Collections
                .singleton((GraphicalEditPart) itemPart));
            request.setAnimated(true);
            CommandHistory.applyLayout(editor, request);

          }
        }
      }
      return org.eclipse.core.runtime.Status.OK_STATUS;
    }

    /**
     * The rule is built from the editor alone, so every command created for the same editor gets
     * an equivalent scheduling rule whatever property it converts.
     */
    public ISchedulingRule getSchedulingRule() throws CoreException {
      return new EditorSchedulingRule(editor);
    }

  }

}
