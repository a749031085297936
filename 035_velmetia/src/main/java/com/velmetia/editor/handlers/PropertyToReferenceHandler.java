package com.velmetia.editor.handlers;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.obf.arrange.ArrangeRequest;
import com.velmetia.obf.basehandlers.AbstractModelSelectionHandler;
import com.velmetia.obf.diagramcommands.CreateConnectionCommand;
import com.velmetia.obf.diagramcommands.SynchronizeDiagramCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.jobs.ArrangeOperation;
import com.velmetia.obf.layoutjob.EditorSchedulingRule;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.preferences.DiagramPreferences;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.util.ClassifierUtil;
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
public class PropertyToReferenceHandler extends AbstractModelSelectionHandler {

  public void convertProperties(ExecutionEvent event, DiagramEditor editor)
      throws ExecutionException {
    // The raw double cast skips generic checks, so every selected model must really be a
    // DiagramElement, or the loop throws ClassCastException.
    List<DiagramElement> allModels = (List<DiagramElement>) (List) getSelectedModels(event);
    for (DiagramElement currentModel : allModels) {
      Object obj = editor.getModelMapping().getModelElement(currentModel);
      // A selected model is skipped without notice unless its model element is a Property2 and the
      // model itself is an Property2.
      if (obj instanceof Property2 && currentModel instanceof Property2) {
        try {
          Property2 property = (Property2) obj;
          Property2 attrModel = (Property2) currentModel;
          PropertyToReferenceTask command = new PropertyToReferenceTask(
              property, attrModel, editor);
          // Execute command
          OperationExecutor.getInstance().runOperation(command,
              null, null);
        } catch (OperationExecutor.OperationException e) {
          // A failure ends the loop. Properties converted before it keep their executed commands.
          throw new ExecutionException(e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Command that converts a property to a reference.
   */
  private final class PropertyToReferenceTask extends
      UmlCommand<UmlCommand.Operation> {

    private final Property2 property;
    private final DiagramEditor editor;
    private final Property2 diagramClassifier;

    private PropertyToReferenceTask(Property2 property,
        Property2 diagramClassifier, DiagramEditor editor) {
      super("Convert Property2 to Reference", null);
      this.property = property;
      this.diagramClassifier = diagramClassifier;
      this.editor = editor;
    }

    protected IStatus doExecute(IProgressMonitor monitor,
        IAdaptable info) throws ExecutionException, CoreException {

      Association association = ClassifierUtil.convertToAssociation(property);

      // A property that cannot become an association yields an ERROR status before anything on the
      // diagram is touched.
      if (association == null) {
        return new Status(
            IStatus.ERROR,
            "com.velmetia.diagrams.classdiagram.gef",
            "An error occured converting a property into a reference.");
      }

      // Without an editor or an attribute model, only the conversion above runs and the diagram is
      // left unchanged.
      if (editor != null && diagramClassifier != null) {
        EditDomain diagram = (EditDomain) editor
            .getAdapter(EditDomain.class);
        // Create a new connection
        CreateConnectionCommand newCPCreateCommand = new CreateConnectionCommand(
            editor, association);
        // The connection is created first so that its result is available for the arrange step
        // below.
        diagram.getCommandStack().execute(newCPCreateCommand);
        // Hide property
        VisualStyle decorationContext = diagramClassifier
            .getStyle();
        // The decoration context is created on demand and then hidden, so the property is no
        // longer shown as an attribute row.
        if (decorationContext == null) {
          decorationContext = DiagramsFactory.eINSTANCE
              .createVisualStyle();
          diagramClassifier.setStyle(decorationContext);
        }
        decorationContext.setVisible(false);
        SynchronizeDiagramCommand cpCreateCommand = new SynchronizeDiagramCommand(
            editor);
        diagram.getCommandStack().execute(cpCreateCommand);
        GraphicalViewer viewer = (GraphicalViewer) editor
            .getAdapter(GraphicalViewer.class);
        // Flushing the viewer makes pending edit parts exist, so that the registry lookup below
        // can find the new connection's part.
        viewer.flush();
        // arrange the new connection if the editor allows it
        DiagramElement diagramItem = (DiagramElement) newCPCreateCommand
            .getResult();
        // Arranging runs only when the result is a connection and auto arrange is enabled for this
        // editor.
        if (diagramItem instanceof ConnectionModel
            && DiagramPreferences.isAutoArrangeEnabled(editor)) {
          GraphicalViewer partViewer = (GraphicalViewer) AdapterUtil
              .getAdapter(editor, GraphicalViewer.class);
          Object itemPart = partViewer.getEditPartRegistry().get(
              diagramItem);
          if (itemPart instanceof GraphicalEditPart) {
            ArrangeRequest request = new ArrangeRequest();
            // Only the new connection's edit part is handed to the arrange request.
            request.setSelectionOnly(true);
            request.setEditParts(Collections
                .singleton((GraphicalEditPart) itemPart));
            request.setAnimated(true);
            ArrangeOperation
                .run(editor, request, monitor,
                    getUndoContext());

          }
        }
      }
      return org.eclipse.core.runtime.Status.OK_STATUS;
    }

    public ISchedulingRule getSchedulingRule() throws CoreException {
      return new EditorSchedulingRule(editor);
    }

  }

}
