/*
 * Extends UniversalTool for the class diagram editor with two creation sub-tools, one for class
 * nodes and one for association connections, chosen through CreationKind modes. Mouse-up depends
 * on the drag state. A node drag finishes a resize, and a link drag starts drag tracking from the
 * owning classifier. An area drag records a CreationFeedback and either opens a popup of element
 * kinds or puts the feedback into the selection. pendingFeedback is shared by mouse-up, escape and
 * feedback erasing. setupDragTracker and showCreateMenu build popups whose items call create
 * handlers.
 */
package com.velmetia.obf.tool;

import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.editor.handlers.CreateAggregationHandler;
import com.velmetia.editor.handlers.CreateAssociationHandler;
import com.velmetia.editor.handlers.CreateCommentHandler;
import com.velmetia.editor.handlers.CreateCompositionHandler;
import com.velmetia.editor.handlers.CreateContainmentHandler;
import com.velmetia.editor.handlers.CreateDiagramElementHandler;
import com.velmetia.editor.handlers.CreateExtensionHandler;
import com.velmetia.editor.handlers.CreateGeneralizationHandler;
import com.velmetia.editor.handlers.CreateLabelHandler;
import com.velmetia.editor.handlers.CreateNodeHandler;
import com.velmetia.editor.handlers.CreateReferenceHandler;
import com.velmetia.editor.handlers.RefreshActionHandler;
import com.velmetia.editor.handlers.SelectionActionHandler;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagrams.testers.ProfileEditorTester;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.diagrams.tools.UniversalTool;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public
class ElementCreationTool
  extends UniversalTool<ClassDiagramEditor>
{

  /**
   * Both sub-tools are built up front so applyMode and currentMode can compare activeTool with
   * them by identity; setEditDomain gives them their domain later.
   */
  public ElementCreationTool()
  {
    classCreationTool = new CreationTool2(
            "class creation tool",
            new TypeCreationFactory(ElementTypeIcons.classIcon));

    associationCreationTool = new UniversalTool.ConnectionTool(
            "association creation tool",
            new TypeCreationFactory(ElementTypeIcons.associationIcon));
  }

  /**
   * Snapshot of a pending creation area: bounds, editor, the edit part showing target feedback,
   * drag state, tool and viewer. Bounds, edit part, source tool and viewer can only be set by the
   * enclosing tool, since those setters are private.
   */
  public static
  class CreationFeedback
  {
    /**
     * Zoomed, absolute bounds; width and height are -1 when the area passed isSizeValid with false
     * but failed it with true.
     */
    private Rectangle bounds;
    private DiagramEditor diagram;
    private EditPart editPart;
    private UniversalTool.DragStateType state;
    private UniversalTool<?> sourceTool;
    private EditPartViewer viewer;

    public
    Rectangle getBounds()
    {
      return bounds;
    }

    private
    void setBounds(Rectangle bounds)
    {
      this.bounds = bounds;
    }

    public
    DiagramEditor getDiagram()
    {
      return diagram;
    }

    public
    void setDiagram(DiagramEditor diagram)
    {
      this.diagram = diagram;
    }

    public
    EditPart getEditPart()
    {
      return editPart;
    }

    private
    void setEditPart(EditPart editPart)
    {
      this.editPart = editPart;
    }

    public
    void setState(UniversalTool.DragStateType state)
    {
      this.state = state;
    }

    public
    UniversalTool.DragStateType getState()
    {
      return this.state;
    }

    public
    UniversalTool<?> getSourceTool()
    {
      return sourceTool;
    }

    private
    void setSourceTool(UniversalTool<?> sourceTool)
    {
      this.sourceTool = sourceTool;
    }

    public
    EditPartViewer getViewer()
    {
      return viewer;
    }

    private
    void setViewer(EditPartViewer viewer)
    {
      this.viewer = viewer;
    }


  }

  private CreationTool2 classCreationTool;
  private UniversalTool.ConnectionTool associationCreationTool;
  /**
   * Area waiting for a menu choice; while non-null, eraseTargetFeedback erases this area's
   * feedback instead of passing to the superclass.
   */
  private CreationFeedback pendingFeedback;


  /**
   * Modes of the two creation sub-tools; applyMode handles these and sends every other mode to the
   * superclass.
   */
  public enum CreationKind implements UniversalTool.ModeType
  {
    CLASS, CONNECTION
  }

  public void contributeMenu(IMenuManager menu) {
  }

  @Override
  public void keyDown(KeyEvent k, EditPartViewer viewer)
  {
    // Escape: in any non-idle state it drops the drag and returns to idle. In AREA
    // mode it also clears the pending feedback and the diagram's pending elements. Escape never
    // reaches super.keyDown.
    if (k.character == SWT.ESC)
    {
      // This is the active sub-tool's eraseTargetFeedback, not this class's override, and it runs
      // even in the idle state.
      activeTool.eraseTargetFeedback();
      if (getDragState() != UniversalTool.DragState.INITIAL)
      {
        if (getDragState() == UniversalTool.CreateAction.CREATE_SHOWCONTEXTMENU)
        {
          pendingFeedback = null;
          // Emptying the selection also drops a feedback object that mouse-up may have placed
          // there.
          DiagramUtils.getEditorOf(viewer.getRootEditPart()).setSelectionObjects(new Object[0]);
        }
        setMode(UniversalTool.ToolMode.SELECTION);
        // The dragged rectangle is dropped so the next drag starts without one.
        constraint = null;
        setDragState(UniversalTool.DragState.INITIAL);
      }
      return;
    }

    super.keyDown(k, viewer);
  }


 /**
  * Maps CLASS and CONNECTION to their sub-tools; currentMode reverses this mapping, so the two
  * must change together.
  */
 @Override
  protected void applyMode(UniversalTool.ModeType state)
  {
    if (state instanceof CreationKind)
    {
      switch ((CreationKind) state)
      {
        case CLASS:
          activeTool = classCreationTool;
          break;
        case CONNECTION:
          activeTool = associationCreationTool;
          break;
      }
    }
    else
    {
      super.applyMode(state);
    }
  }




  /**
   * Identity checks against the two sub-tools; any other active tool is reported by the
   * superclass.
   */
  @Override
  protected UniversalTool.ModeType currentMode()
  {
    if (activeTool == classCreationTool)
    {
      return CreationKind.CLASS;
    }
    if (activeTool == associationCreationTool)
    {
      return CreationKind.CONNECTION;
    }

    return super.currentMode();
  }

  /**
   * A link drag maps to CONNECTION; every other drag state, idle included, maps to CLASS.
   */
  protected UniversalTool.ModeType getCreateMode()
  {
    if (getDragState() == UniversalTool.CreateAction.CREATE_LINK)
    {
      // Create a connection
      return CreationKind.CONNECTION;
    }
    else
    { // Create new Element
      return CreationKind.CLASS;
    }
  }

  @Override
  protected void handleStateMouseUp(UniversalTool.DragStateType state, MouseEvent mouseEvent, final EditPartViewer viewer, EditPart editPart, boolean equalPositions)
  {
    // The switch has no default, so a CreateAction not listed does nothing; states of other types
    // go to the superclass.
    if (state instanceof UniversalTool.CreateAction) {
      switch ((UniversalTool.CreateAction) state)
      {
        case CREATE_NODE:
          // A node drag ends by finishing the resize as a class.
          finishResize(mouseEvent, viewer, CreationKind.CLASS);
          break;
        case CREATE_LINK:
          // A link starts from a classifier, not from its child: a part directly inside a
          // ClassifierEditPart is swapped for that parent, and a ParameterEditPart is swapped for
          // its grandparent when it has a parent.
          if (editPart.getParent() instanceof ClassifierEditPart)
          {
            editPart = editPart.getParent();
          }
          else if (editPart instanceof ParameterEditPart)
          {
            editPart = editPart.getParent() != null ? editPart.getParent().getParent() : editPart;
          }
          beginDragTracking(mouseEvent, viewer, editPart);
          break;
        case CREATE_SHOWCONTEXTMENU:
          final DiagramEditor diagram = DiagramUtils.getEditorOf(viewer.getRootEditPart());
          // Without a target part the area is dropped and the tool returns to idle selection.
          if (targetPart != null)
          {
            if (UniversalTool.isSizeValid(constraint, false))
            {
              // Only the mode is reset here; the drag state stays CREATE_SHOWCONTEXTMENU, so a
              // later escape still clears the pending area.
              setMode(UniversalTool.ToolMode.SELECTION);
              // A release at the press point ends here with no feedback and no pending element.
              if (equalPositions)
              {
                return;
              }

              // A copy keeps constraint unchanged. The copy is scaled by the zoom and made
              // absolute so the feedback lines up with the screen. For example, a 100x50 drag at
              // zoom 1.5 becomes 150x75.
              Rectangle snappedBounds = constraint.getCopy();
              ZoomManager zoomManager = (ZoomManager) diagram.getAdapter(ZoomManager.class);
              snappedBounds.scale(zoomManager.getZoom());
              // Without a graphical viewer adapter the bounds stay relative to the contents
              // figure.
              Object graphicalViewer = diagram.getAdapter(GraphicalViewer.class);
              if (graphicalViewer != null)
              {
                GraphicalViewer gv = (GraphicalViewer) graphicalViewer;
                ((FigureCanvas) gv.getControl()).getContents().translateToAbsolute(snappedBounds);
              }
              // eraseTargetFeedback later rebuilds a request from the stored bounds to remove this
              // feedback.
              CreateRequest request = new CreateRequest("create child");
              request.setLocation(snappedBounds.getLocation());
              request.setSize(snappedBounds.getSize());
              targetPart.showTargetFeedback(request);
              // The -1 size is set after the feedback is shown, so only the stored bounds carry
              // it, not the drawn feedback.
              if (UniversalTool.isSizeValid(snappedBounds, false) && !UniversalTool.isSizeValid(snappedBounds, true))
              {
                snappedBounds.width = -1;
                snappedBounds.height = -1;
              }
              pendingFeedback = new CreationFeedback();
              pendingFeedback.setBounds(snappedBounds);
              pendingFeedback.setDiagram(diagram);
              pendingFeedback.setEditPart(targetPart);
              pendingFeedback.setState(UniversalTool.CreateAction.CREATE_SHOWCONTEXTMENU);
              pendingFeedback.setSourceTool(this);
              pendingFeedback.setViewer(viewer);
              // A right-click release opens the element menu at once; any other release leaves the
              // feedback as the editor's selection.
              if (isRightClick(mouseEvent))
              {
                showCreateMenu(pendingFeedback);
                return;
              }
              diagram.setSelectionObjects(new Object[]{pendingFeedback});

              return;
            }
            // The area failed the size check, so nothing is recorded and the tool returns to idle
            // selection.
            setDragState(UniversalTool.DragState.INITIAL);
            setMode(UniversalTool.ToolMode.SELECTION);

            return;
          }
          // Reached only when targetPart is null.
          setDragState(UniversalTool.DragState.INITIAL);
          setMode(UniversalTool.ToolMode.SELECTION);
          break;
      }
    } else
    {
      super.handleStateMouseUp(state, mouseEvent, viewer, editPart, equalPositions);
    }
  }

  /**
   * Collects every selectable node or connection edit part in the viewer's registry whose bounds
   * lie wholly inside selectionRectangle; a null rectangle gives an empty list. Nodes use their
   * content figure's bounds. A polyline connection's point bounds grow by half its line width on
   * each side, cut to an int: a 3-pixel line grows by 1 (3 / 2.0 = 1.5, cut to 1).
   */
  protected List<EditPart> findTargets(EditPartViewer viewer, Rectangle selectionRectangle)
  {
    Map registry = viewer.getEditPartRegistry();
    List result = new Vector();
    if (selectionRectangle == null)
    {
      return result;
    }
    for (Object part : registry.keySet())
    {
      Rectangle bounds = null;
      Object editPart = registry.get(part);
      if (((editPart instanceof AbstractNodeEditPart)) && (((AbstractNodeEditPart) editPart).isSelectable()))
      {
        bounds = ((AbstractNodeEditPart) editPart).getContentFigure().getBounds();
      }
      else if (((editPart instanceof BaseConnectionEditPart)) && (((BaseConnectionEditPart) editPart).isSelectable()))
      {
        IFigure figure = ((AbstractGraphicalEditPart) editPart).getFigure();
        if ((figure instanceof PolylineConnection))
        {
          PolylineConnection connection = (PolylineConnection) figure;
          int maxDiff = (int) (connection.getLineWidth() / 2.0F);
          Rectangle b1 = connection.getPoints().getBounds();
          bounds = b1.getExpanded(maxDiff, maxDiff);
        }
        else
        {
          bounds = figure.getBounds();
        }
      }
      // Parts of other kinds, or unselectable ones, leave bounds null and are skipped.
      if (bounds == null || !selectionRectangle.contains(bounds))
      {
        continue;
      }
      result.add((EditPart) editPart);
    }

    return result;
  }


  @Override
  public void viewerExited(MouseEvent me, EditPartViewer viewer)
  {
    if (getDragState() == UniversalTool.CreateAction.CREATE_LINK)
    {
      return; //don't leave CONNECTION state when exiting viewer.
    }

    super.viewerExited(me, viewer);
  }

  /**
   * Both sub-tools get the same domain as this tool, since either may become activeTool.
   */
  @Override
  public void setEditDomain(EditDomain domain)
  {
    super.setEditDomain(domain);
    classCreationTool.setEditDomain(domain);
    associationCreationTool.setEditDomain(domain);
  }



  @Override
  public void eraseTargetFeedback()
  {
    // if graphical feedback is present, erase it. Else pass on action to super for other tools.
    if (pendingFeedback != null)
    {
      CreationFeedback feedback = pendingFeedback;
      // Rebuilt from the stored bounds, zoomed and absolute as recorded on mouse-up;
      // pendingFeedback is not cleared here, so a later call erases the same area again.
      CreateRequest request = new CreateRequest("create child");
      request.setLocation(feedback.getBounds().getLocation());
      request.setSize(feedback.getBounds().getSize());
      feedback.getEditPart().eraseTargetFeedback(request);
    }
    else
    {
      super.eraseTargetFeedback();
    }
  }

  /**
   * Builds a popup on the editor's shell listing connection kinds and shows it at once. Each item
   * passes creationTool and a kind name to its handler's applyConnection. It then returns the tool
   * to idle selection and disposes the menu.
   */
  @Override
  protected void setupDragTracker(final ClassDiagramEditor diagram, final ToolInput<?> creationTool)
  {
    final ImageRegistry imageRegistry = DiagramPlugin.getInstance().getImageRegistry();

    final Menu menu = new Menu(diagram.getSite().getShell(), SWT.POP_UP);
    MenuItem item = new MenuItem(menu, SWT.PUSH);

    item.setText("Create Association");
    // Icons are looked up by key in the plugin's image registry; a key missing from the registry
    // leaves the item without an image.
    item.setImage(imageRegistry.get("productDesign/Association.gif"));
    item.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateAssociationHandler().applyConnection(creationTool, "Association");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });

    MenuItem item1 = new MenuItem(menu, SWT.PUSH);


    item1.setText("Create Aggregation");
    item1.setImage(imageRegistry.get("productDesign/Association_shared.gif"));
    item1.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateAggregationHandler().applyConnection(creationTool, "Aggregation");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });

    MenuItem item2 = new MenuItem(menu, SWT.PUSH);

    item2.setText("Create Composition");
    item2.setImage(imageRegistry.get("productDesign/Association_composite.gif"));
    item2.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateCompositionHandler().applyConnection(creationTool, "Composition");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });

    MenuItem item3 = new MenuItem(menu, SWT.PUSH);

    item3.setText("Create Containment");
    item3.setImage(imageRegistry.get("productDesign/Association_none.gif"));
    item3.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateContainmentHandler().applyConnection(creationTool, "Containment");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });


    MenuItem item4 = new MenuItem(menu, SWT.PUSH);

    item4.setText("Create Generalization/Realization");
    item4.setImage(imageRegistry.get("productDesign/Generalization.gif"));
    item4.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateGeneralizationHandler().applyConnection(creationTool, "Generalization/Realization");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });

    MenuItem item5 = new MenuItem(menu, SWT.PUSH);

    item5.setText("Create Reference");
    item5.setImage(imageRegistry.get("productDesign/ControlFlow.gif"));
    item5.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateReferenceHandler().applyConnection(creationTool, "Reference");
        setDragState(UniversalTool.DragState.INITIAL);
        setMode(UniversalTool.ToolMode.SELECTION);
        menu.dispose();
      }
    });

    // Extension is offered only on profile diagrams.
    if (ProfileEditorTester.isProfileDiagram(diagram))
    {
      MenuItem item6 = new MenuItem(menu, SWT.PUSH);

      item6.setText("Create Extension");
      item6.setImage(imageRegistry.get("productDesign/Extension.gif"));
      item6.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          new CreateExtensionHandler().applyConnection(creationTool, "Extension");
          setDragState(UniversalTool.DragState.INITIAL);
          setMode(UniversalTool.ToolMode.SELECTION);
          menu.dispose();
        }
      });

    }
    menu.setEnabled(true);
    menu.setVisible(true);
  }

  /**
   * Popup of element kinds for a pending area, parented to the diagram's graphical viewer control.
   * Each item hands the feedback and an element type icon to a handler's createChild and disposes
   * the menu. Stereotype appears only on profile diagrams. Unlike the connection menu, these items
   * leave drag state and mode unchanged.
   */
  private void showCreateMenu(final CreationFeedback feedback)
  {
    DiagramPlugin plugin = DiagramPlugin.getInstance();

    final Menu menu = new Menu(feedback.getDiagram().getGraphicalViewer().getControl());

    // Hiding or disposing the menu erases the area's target feedback, so closing it without a
    // choice still removes the drawn area; both can fire for one menu.
    menu.addMenuListener(new MenuListener()
    {
      public void menuShown(MenuEvent e)
      {
      }

      public void menuHidden(MenuEvent e)
      {
        eraseTargetFeedback();
      }
    });
    menu.addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent e)
      {
        eraseTargetFeedback();
      }
    });
    MenuItem item = new MenuItem(menu, SWT.PUSH);

    item.setText("Create Class");
    item.setImage(plugin.getImage("productDesign/Class.gif"));
    item.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new SelectionActionHandler().createChild(feedback, ElementTypeIcons.classIcon);
        menu.dispose();
      }
    });

    MenuItem item1 = new MenuItem(menu, SWT.PUSH);


    item1.setText("Create Component");
    item1.setImage(plugin.getImage("full/obj16/Component.gif"));
    item1.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new RefreshActionHandler().createChild(feedback, ElementTypeIcons.componentIcon);
        menu.dispose();
      }
    });

    MenuItem item2 = new MenuItem(menu, SWT.PUSH);

    item2.setText("Create Interface");
    item2.setImage(plugin.getImage("productDesign/Interface.gif"));
    item2.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateNodeHandler().createChild(feedback, ElementTypeIcons.interfaceIcon);
        menu.dispose();
      }
    });

    MenuItem item3 = new MenuItem(menu, SWT.PUSH);

    item3.setText("Create Package");
    item3.setImage(plugin.getImage("productDesign/Package.gif"));
    item3.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateLabelHandler().createChild(feedback, ElementTypeIcons.packageIcon);
        menu.dispose();
      }
    });


    MenuItem item4 = new MenuItem(menu, SWT.PUSH);

    item4.setText("Create DataType");
    item4.setImage(plugin.getImage("productDesign/DataType.gif"));
    item4.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateDiagramElementHandler().createChild(feedback, ElementTypeIcons.dataTypeIcon);
        menu.dispose();
      }
    });

    MenuItem item5 = new MenuItem(menu, SWT.PUSH);

    item5.setText("Create Enumeration");
    item5.setImage(plugin.getImage("productDesign/Enumeration.gif"));
    item5.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateDiagramElementHandler().createChild(feedback, ElementTypeIcons.enumerationIcon);
        menu.dispose();
      }
    });

    MenuItem item6 = new MenuItem(menu, SWT.PUSH);

    item6.setText("Create PrimitiveType");
    item6.setImage(plugin.getImage("productDesign/PrimitiveType.gif"));
    item6.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        new CreateDiagramElementHandler().createChild(feedback, ElementTypeIcons.primitiveTypeIcon);
        menu.dispose();
      }
    });

    if (ProfileEditorTester.isProfileDiagram(feedback.getDiagram()))
    {
      MenuItem item7 = new MenuItem(menu, SWT.PUSH);

      item7.setText("Create Stereotype");
      item7.setImage(plugin.getImage("productDesign/Stereotype.gif"));
      item7.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          new CreateCommentHandler().createChild(feedback, ElementTypeIcons.stereotypeIcon);
          menu.dispose();
        }
      });
    }
    menu.setEnabled(true);
    menu.setVisible(true);
  }
}
