/*
 * Builds the command list that puts the dialog's outcome onto the diagram, on top of the base
 * class's empty list. Elements from getAddedElements go to a shape-creation operation. Elements
 * from getRemovedElements are placed at the given location, refreshed, selected, and then either
 * the whole diagram is laid out or their connections are routed. Both sets are the ones okPressed
 * stored, so this runs after the dialog was confirmed.
 */
package com.velmetia.uml.dialog;

import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.LayoutDiagramCommand;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.commands.CommandOperation;
import com.velmetia.commands.CreateShapeOperation;
import com.velmetia.diagrams.layout.LayoutPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;

public abstract class DiagramSelectionDialog<T extends Element> extends ElementSelectionDialog<T> {

  /**
   * Largest number of placed elements for which the selection command gets true as its last
   * argument. For example, 10 elements gives true and 11 gives false.
   */
  private static final int LIST_THRESHOLD = 10;

  protected final DiagramEditor editor;

  /**
   * Where newly placed elements go on the diagram; passed to the add-elements command.
   */
  protected final Point location;

  public DiagramSelectionDialog(Shell shell, DiagramEditor editor, Point ownedByLocation) {
    super(editor.getResolvedPackage(), shell);
    this.editor = editor;
    this.location = ownedByLocation;
    // init runs here, after the editor and location fields are set, so createSource and
    // createContributor in subclasses can use them.
    init();
  }

  @Override
  public List<UmlCommand.UmlCommandArguments> createCommands() {
    List<UmlCommand.UmlCommandArguments> result = super.createCommands();
    GraphicalViewer diagramViewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
    // Taken before any command runs, so it describes the diagram as it was when the list was
    // built. It decides both the last add argument and full layout versus connection routing
    // below.
    boolean diagramEmpty = diagramViewer.getRootEditPart().getContents().getChildren().isEmpty();
    Set<T> addedElements = getAddedElements();
    if (!addedElements.isEmpty()) {
      CreateShapeOperation.Parameters type2Parameters =
              new CreateShapeOperation.Parameters(editor, new ArrayList<Element>(addedElements),
                      Integer.valueOf(12), Boolean.valueOf(false));
      result.add(type2Parameters);
    }
    Set<T> removedElements = computeRemoved();
    // From here on, the set okPressed stored is used.
    removedElements = getRemovedElements();
    if (!removedElements.isEmpty()) {
      AddElementsCommand.AddElementsParameters elementParams =
              new AddElementsCommand.AddElementsParameters(editor, removedElements, location, true,
                      !diagramEmpty);
      result.add(elementParams);
    }
    // One refresh follows the structural changes when either set has entries.
    if (!addedElements.isEmpty() || !removedElements.isEmpty()) {
      RefreshDiagramCommand diagramRefreshCommand = new RefreshDiagramCommand(editor);
      result.add(new CommandOperation.Parameters(diagramRefreshCommand));
    }
    if (!removedElements.isEmpty()) {
      boolean single = removedElements.size() <= LIST_THRESHOLD;
      SelectVisualElementCommand select =
              new SelectVisualElementCommand(editor, removedElements, true, single);
      result.add(new CommandOperation.Parameters(select));
      // An empty diagram gets a full layout, otherwise only connections are routed
      if (diagramEmpty) {
        result.add(new CommandOperation.Parameters(new LayoutDiagramCommand(editor, new LayoutRequest())));
      } else if (LayoutPlugin.isAutoLayoutEnabled(editor)) {
        RouteConnectionsCommand command = new RouteConnectionsCommand(editor);
        command.setElements(removedElements);
        result.add(new CommandOperation.Parameters(command));
      }
    }
    return result;
  }

}
