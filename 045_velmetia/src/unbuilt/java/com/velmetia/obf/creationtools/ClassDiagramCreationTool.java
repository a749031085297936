/*
 * Extends the generic creation tool for class diagrams with two delegate tools, one for classes
 * and one for associations, which are switched through CreationKind. A click in AREA_DRAG state
 * turns the dragged rectangle into a PendingCreation that holds the bounds, editor, target part
 * and viewer. That object is then either offered through a popup menu, whose items pass it to
 * element creators, or placed into the editor's selection. A connection drag instead resolves its
 * target to the owning classifier, and the association menu runs relationship creators on a
 * creation target. While a pending creation is stored, Escape and feedback erasure work through
 * it.
 */
package com.velmetia.obf.creationtools;

import com.velmetia.obf.creators.AggregationCreator;
import com.velmetia.obf.creators.AssociationCreator;
import com.velmetia.obf.creators.ClassCreator;
import com.velmetia.obf.creators.ComponentCreator;
import com.velmetia.obf.creators.CompositionCreator;
import com.velmetia.obf.creators.DataTypeCreator;
import com.velmetia.obf.creators.ExtensionCreator;
import com.velmetia.obf.creators.GeneralizationCreator;
import com.velmetia.obf.creators.InterfaceCreator;
import com.velmetia.obf.creators.PackageCreator;
import com.velmetia.obf.creators.ReferenceCreator;
import com.velmetia.obf.creators.StereotypeCreator;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.palette.DiagramContext;
import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.classifier.editparts.ParameterEditPart;
import com.velmetia.obf.elements.ElementTypes;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.parts.ConnectionEditPart3;
import com.velmetia.obf.parts.NodeEditPart;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.profiles.ProfileSupport;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.tooling.CreationTarget;
import com.velmetia.obf.tooling.CreationTool;
import com.velmetia.obf.tooling.CreationTool.AssociationCreationTool;
import com.velmetia.obf.tooling.CreationTool.ClassCreationTool;
import com.velmetia.obf.tooling.CreationTool.ToolAction;
import com.velmetia.obf.tooling.CreationTool.ToolKind;
import com.velmetia.obf.tooling.CreationTool.ToolPhase;
import com.velmetia.obf.tooling.CreationTool.ToolState;
import com.velmetia.obf.tooling.CreationTool.ToolStep;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class ClassDiagramCreationTool extends CreationTool<DiagramContext> {

    /**
     * These are the tool kinds local to this tool. applyToolKind maps each kind to one of the two
     * delegate tools, and getToolKind maps the delegate back to its kind.
     */
    public static enum CreationKind implements ToolKind {
        CLASS, CONNECTION;
    }

    /**
     * Holds one area-drag creation request. Bounds, target part, owner tool and viewer have
     * private setters, so only the enclosing class fills them in. Editor and tool can be set by
     * any caller.
     */
    public static class PendingCreation {
        private Rectangle bounds;
        private DiagramEditor editor;
        private EditPart targetPart;
        private ToolAction tool;
        private CreationTool<?> ownerTool;
        private EditPartViewer viewer;

        public Rectangle getBounds() {
            return this.bounds;
        }
        private void setBounds(Rectangle r) {
            this.bounds = r;
        }
        public DiagramEditor getEditor() {
            return this.editor;
        }
        public void setEditor(DiagramEditor editor) {
            this.editor = editor;
        }
        public EditPart getTargetPart() {
            return this.targetPart;
        }
        private void setTargetPart(EditPart targetPart) {
            this.targetPart = targetPart;
        }
        public void setTool(ToolAction tool) {
            this.tool = tool;
        }
        public ToolAction getTool() {
            return this.tool;
        }
        public CreationTool<?> getOwnerTool() {
            return this.ownerTool;
        }
        private void setOwnerTool(CreationTool<?> t) {
            this.ownerTool = t;
        }
        public EditPartViewer getViewer() {
            return this.viewer;
        }
        private void setViewer(EditPartViewer viewer) {
            this.viewer = viewer;
        }
    }

    /**
     * This delegate is used for CLASS and is built with this tool and a creation factory for
     * ElementTypes.CLASS.
     */
    private ClassCreationTool classTool = new ClassCreationTool(this, "class creation tool", new TypeCreationFactory(ElementTypes.CLASS));

    /**
     * This delegate is used for CONNECTION and is built with a factory for
     * ElementTypes.ASSOCIATION.
     */
    private AssociationCreationTool associationTool = new AssociationCreationTool("association creation tool", new TypeCreationFactory(ElementTypes.ASSOCIATION));

    /**
     * Set by an AREA_DRAG click and cleared by Escape during AREA_DRAG. While it is non-null,
     * eraseTargetFeedback erases feedback on its target part instead of calling the superclass.
     */
    private PendingCreation pendingCreation;

    @Override
    public void keyDown(KeyEvent ke, EditPartViewer viewer) {
        // Character 27 is Escape. Feedback is erased on the active tool first, whatever the state.
        if (ke.character == 27) {
            activeTool.eraseTargetFeedback();

            // From any state other than IDLE, the tool clears its step, drops the selection
            // rectangle and returns to IDLE. During an area drag it also forgets the pending
            // creation and empties the editor selection, which may be holding that pending
            // creation.
            if(getState() != ToolPhase.IDLE) {
                if (getState() == ToolState.AREA_DRAG) {
                    this.pendingCreation = null;
                    DiagramUtils.getEditorOf(viewer.getRootEditPart()).setSelectionObjects(new Object[0]);
                }

                setState(ToolStep.CLEARED);
                selectionBounds = null;
                setState(ToolPhase.IDLE);
            }

        } else
            super.keyDown(ke, viewer);
    }

    @Override
    protected void applyToolKind(ToolKind toolKind) {
        // Any kind that is not a CreationKind goes to the superclass. A CreationKind only swaps
        // activeTool.
        if (toolKind instanceof CreationKind) {
            CreationKind kind = (CreationKind) toolKind;

            switch(kind) {
            case CLASS:
                activeTool = this.classTool;
                break;
            case CONNECTION:
                activeTool = this.associationTool;
                break;
            }
        } else
            super.applyToolKind(toolKind);
    }

    @Override
    protected ToolKind getToolKind() {
        // Compares by identity with the two delegates. Any other activeTool is reported by the
        // superclass.
        if (activeTool == this.classTool)
            return CreationKind.CLASS;
        else if (activeTool == this.associationTool)
            return CreationKind.CONNECTION;

        return super.getToolKind();
    }

    protected ToolKind defaultToolKind() {
        // Returns CONNECTION only while a connection drag is in progress, and CLASS otherwise.
        if (getState() == ToolState.CONNECTION_DRAG)
            return CreationKind.CONNECTION;
        return CreationKind.CLASS;
    }

    @Override
    protected void handleClick(ToolAction toolAction, MouseEvent me, EditPartViewer viewer, EditPart targetPart, boolean snap) {
        // Only ToolState actions are handled here, and other ToolAction values go to the
        // superclass. A ToolState that the switch does not list does nothing.
        if (toolAction instanceof ToolState) {
            ToolState s = (ToolState) toolAction;

            switch(s) {
            case NODE_CLICK:
                // A node click starts class creation at the mouse event.
                startCreation(me, viewer, CreationKind.CLASS);
                break;

            case CONNECTION_DRAG:
                // Connections attach to the owning part rather than to a child inside it. A part
                // whose parent is a ClassifierEditPart is replaced by that parent. A
                // ParameterEditPart is replaced by its grandparent, or kept as it is when it has
                // no parent. The first test wins, so a ParameterEditPart that sits directly under
                // a classifier becomes that classifier.
                if (targetPart.getParent() instanceof ClassifierEditPart) {
                    targetPart = targetPart.getParent();
                } else if (targetPart instanceof ParameterEditPart) {
                    targetPart = (targetPart.getParent() != null) ? targetPart.getParent().getParent() : targetPart;
                }
                startConnection(me, viewer, targetPart);
                break;

            case AREA_DRAG:
                final DiagramEditor src = DiagramUtils.getEditorOf(viewer.getRootEditPart());
                final Rectangle bounds;

                // A pending creation is built only when a feedback part exists and the selection
                // rectangle passes isLargeEnough(selectionBounds, false). Otherwise the tool
                // resets to IDLE.
                if ((this.feedbackPart != null) && isLargeEnough(this.selectionBounds, false)) {
                    setState(ToolStep.CLEARED);

                    // With snap set, the method returns right after clearing the step. No request,
                    // feedback or pending creation is produced.
                    if (snap)
                        return;

                    // Works on a copy, so scaling and translating leave selectionBounds untouched.
                    bounds = this.selectionBounds.getCopy();

                    final ZoomManager zoomMgr = (ZoomManager) src.getAdapter(ZoomManager.class);
                    // Scales by the editor's zoom, then translates to absolute coordinates through
                    // the canvas contents figure. Example: a 100x50 rectangle at zoom 1.5 becomes
                    // 150x75 before the translation.
                    bounds.scale(zoomMgr.getZoom());

                    GraphicalViewer gv = (GraphicalViewer) src.getAdapter(GraphicalViewer.class);
                    // Without a GraphicalViewer adapter, the bounds stay only zoom-scaled.
                    if (gv != null) {
                        FigureCanvas figureCanvas = (FigureCanvas) gv.getControl();
                        IFigure rootFigure = figureCanvas.getContents();
                        rootFigure.translateToAbsolute(bounds);
                    }

                    // The request carries the full scaled size, because it is built before the
                    // size adjustment below.
                    final CreateRequest request = new CreateRequest("create child");
                    request.setLocation(bounds.getLocation());
                    request.setSize(bounds.getSize());

                    this.feedbackPart.showTargetFeedback(request);

                    // The bounds keep their size only if they fail isLargeEnough(bounds, false) or
                    // pass isLargeEnough(bounds, true). Between those two tests, width and height
                    // become -1, so the stored PendingCreation carries no size. The feedback shown
                    // above still used the real size.
                    if (!isLargeEnough(bounds, false) || isLargeEnough(bounds, true)) {
                    } else {
                        bounds.width = -1;
                        bounds.height = -1;
                    }

                    // This local shadows the field and is assigned to it only once it is fully
                    // populated.
                    final PendingCreation pendingCreation = new PendingCreation();

                    pendingCreation.setBounds(bounds);
                    pendingCreation.setEditor(src);
                    pendingCreation.setTargetPart(this.feedbackPart);
                    pendingCreation.setTool(ToolState.AREA_DRAG);
                    pendingCreation.setOwnerTool(this);
                    pendingCreation.setViewer(viewer);

                    this.pendingCreation = pendingCreation;

                    // A menu-requesting click opens the classifier menu on the pending creation.
                    // Otherwise the pending creation becomes the editor's only selection object.
                    if (isMenuRequested(me)) {
                        showClassifierMenu(pendingCreation);
                    } else {
                       src.setSelectionObjects(new Object[] { pendingCreation });
                    }

                } else {
                    // Sets IDLE then CLEARED, the same order the association menu handlers use.
                    setState(ToolPhase.IDLE);
                    setState(ToolStep.CLEARED);
                }
                break;
            }
        }
        else
            super.handleClick(toolAction, me, viewer, targetPart, snap);
    }

    /**
     * Collects the parts from the viewer's edit part registry whose bounds lie wholly inside r. A
     * null r gives an empty list. Only marquee-selectable node parts and connection parts are
     * tested, and other registry values are skipped. The result order follows the registry's key
     * iteration.
     */
    protected List<EditPart> findPartsIn(EditPartViewer viewer, Rectangle r) {
        final Map map = viewer.getEditPartRegistry();
        final List<EditPart> result = new Vector<EditPart>();

        if (r == null)
            return result;

        for (Object e : map.keySet()) {
            Object o = map.get(e);

            Rectangle b = null;
            if ((o instanceof AbstractNodeEditPart) && ((AbstractNodeEditPart) o).isMarqueeSelectable()) {
                b = ((NodeEditPart) o).getNodeFigure().getBounds();
            } else if ((o instanceof ConnectionEditPart3) && ((ConnectionEditPart3) o).isMarqueeSelectable()) {
                IFigure fig = ((AbstractGraphicalEditPart) o).getFigure();
                if (fig instanceof PolylineConnection) {
                    PolylineConnection conn = (PolylineConnection) fig;
                    // A polyline connection uses the bounds of its points, grown by half the line
                    // width and truncated to an int. Example: a line width of 3.0 grows the bounds
                    // by 1 pixel on each side.
                    int grow = (int) (conn.getLineWidthFloat() / 2.0f);
                    b = conn.getPoints().getBounds().getExpanded(grow, grow);
                } else
                    b = fig.getBounds();
            }

            // The test is containment, not intersection, so a part only partly inside r is left
            // out.
            if ((b == null) || !r.contains(b))
                continue;

            result.add((EditPart) o);
        }

        return result;
    }

    @Override
    public void viewerExited(MouseEvent me, EditPartViewer viewer) {
        // During a connection drag, leaving the viewer skips the superclass handling entirely.
        if (getState() == ToolState.CONNECTION_DRAG) {
            return;
        }

        super.viewerExited(me, viewer);
    }

    @Override
    public void setEditDomain(EditDomain domain) {
        // Both delegates receive the same domain as this tool, so whichever one is activeTool
        // works in that domain.
        super.setEditDomain(domain);
        this.classTool.setEditDomain(domain);
        this.associationTool.setEditDomain(domain);
    }

    @Override
    public void eraseTargetFeedback() {
        // With a pending creation, feedback is erased on its target part, using a request rebuilt
        // from the stored bounds. After the size adjustment in handleClick, those bounds may have
        // width and height of -1. Without a pending creation, the superclass erases the feedback.
        // The classifier menu calls this method when it is hidden or disposed.
        if (this.pendingCreation != null) {
            final PendingCreation pendingCreation = this.pendingCreation;
            final CreateRequest request = new CreateRequest("create child");
            request.setLocation(pendingCreation.getBounds().getLocation());
            request.setSize(pendingCreation.getBounds().getSize());
            pendingCreation.getTargetPart().eraseTargetFeedback(request);
        } else
            super.eraseTargetFeedback();
    }

    @Override
    @SuppressWarnings("restriction")
    protected void showAssociationMenu(final DiagramContext diagramContext, final CreationTarget<?> target) {
        // Builds a popup on the site shell with one item per relationship kind. Each item runs its
        // creator on target with a label, resets the tool to IDLE and CLEARED, then disposes the
        // menu.
        final Display display = diagramContext.getSite().getShell().getDisplay();

        DiagramPlugin plugin = DiagramPlugin.getInstance();
        ImageRegistry imgReg = plugin.getImageRegistry();

        final Menu menu = new Menu(diagramContext.getSite().getShell(), SWT.POP_UP);

        final MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
        menuItem1.setText("Create Association");
        menuItem1.setImage(plugin.getImage("productDesign/Association.gif"));
        menuItem1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new AssociationCreator().createConnection(target, "Association");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        final MenuItem menuItem1a = new MenuItem(menu, SWT.PUSH);
        menuItem1a.setText("Create Aggregation");
        menuItem1a.setImage(plugin.getImage("productDesign/Association_shared.gif"));
        menuItem1a.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new AggregationCreator().createConnection(target, "Aggregation");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        final MenuItem menuItem1b = new MenuItem(menu, SWT.PUSH);
        menuItem1b.setText("Create Composition");
        menuItem1b.setImage(plugin.getImage("productDesign/Association_composite.gif"));
        menuItem1b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new CompositionCreator().createConnection(target, "Composition");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        final MenuItem menuItem1c = new MenuItem(menu, SWT.PUSH);
        menuItem1c.setText("Create Containment");
        menuItem1c.setImage(plugin.getImage("productDesign/Association_none.gif"));
        menuItem1c.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new CompositionCreator().createConnection(target, "Composition");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        final MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
        menuItem2.setText("Create Generalization/Realization");
        menuItem2.setImage(plugin.getImage("productDesign/Generalization.gif"));
        menuItem2.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new GeneralizationCreator().createConnection(target, "Generalization/Realization");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        final MenuItem menuItem3 = new MenuItem(menu, SWT.PUSH);
        menuItem3.setText("Create Reference");
        menuItem3.setImage(plugin.getImage("productDesign/ControlFlow.gif"));
        menuItem3.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                new ReferenceCreator().createConnection(target, "Reference");
                setState(ToolPhase.IDLE);
                setState(ToolStep.CLEARED);
                menu.dispose();
            }
        });

        // The Extension item is added only when the diagram context is a profile editor.
        if (ProfileSupport.isProfileEditor(diagramContext)) {
            final MenuItem menuItem4 = new MenuItem(menu, SWT.PUSH);
            menuItem4.setText("Create Extension");
            menuItem4.setImage(plugin.getImage("productDesign/Extension.gif"));
            menuItem4.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    new ExtensionCreator().createConnection(target, "Extension");
                    setState(ToolPhase.IDLE);
                    setState(ToolStep.CLEARED);
                    menu.dispose();
                }
            });
        }

        // Item handlers run later, when an entry is picked; nothing here waits for that.
        menu.setEnabled(true);
        menu.setVisible(true);
    }

    @SuppressWarnings("restriction")
    private void showClassifierMenu(final PendingCreation pendingCreation) {
        final DiagramPlugin plugin = DiagramPlugin.getInstance();
        final Menu menu = new Menu(pendingCreation.getEditor().getGraphicalViewer().getControl());

        // Both hiding and disposing the menu erase target feedback. The area-drag feedback
        // therefore goes away whether an item was picked or the menu was dismissed, and it may be
        // erased twice.
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent e) {
            }

            @Override
            public void menuHidden(MenuEvent e) {
                eraseTargetFeedback();
            }
        });
        menu.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                eraseTargetFeedback();
            }
        });

        final MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
        menuItem1.setText("Create Class");
        menuItem1.setImage(plugin.getImage("productDesign/Class.gif"));
        menuItem1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final ClassCreator classCreator = new ClassCreator();
                classCreator.createElement(pendingCreation, ElementTypes.CLASS);
                menu.dispose();
            }
        });

        final MenuItem menuItem1a = new MenuItem(menu, SWT.PUSH);
        menuItem1a.setText("Create Component");
        menuItem1a.setImage(plugin.getImage("full/obj16/Component.gif"));
        menuItem1a.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final ComponentCreator componentCreator = new ComponentCreator();
                componentCreator.createElement(pendingCreation, ElementTypes.COMPONENT);
                menu.dispose();
            }
        });

        final MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
        menuItem2.setText("Create Interface");
        menuItem2.setImage(plugin.getImage("productDesign/Interface.gif"));
        menuItem2.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final InterfaceCreator interfaceCreator = new InterfaceCreator();
                interfaceCreator.createElement(pendingCreation, ElementTypes.INTERFACE);
                menu.dispose();
            }
        });

        final MenuItem menuItem3 = new MenuItem(menu, SWT.PUSH);
        menuItem3.setText("Create Package");
        menuItem3.setImage(plugin.getImage("productDesign/Package.gif"));
        menuItem3.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final PackageCreator packageCreator = new PackageCreator();
                packageCreator.createElement(pendingCreation, ElementTypes.PACKAGE);
                menu.dispose();
            }
        });

        final MenuItem menuItem4 = new MenuItem(menu, SWT.PUSH);
        menuItem4.setText("Create DataType");
        menuItem4.setImage(plugin.getImage("productDesign/DataType.gif"));
        menuItem4.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final DataTypeCreator dataTypeCreator = new DataTypeCreator();
                dataTypeCreator.createElement(pendingCreation, ElementTypes.DATA_TYPE);
                menu.dispose();
            }
        });

        final MenuItem menuItem5 = new MenuItem(menu, SWT.PUSH);
        menuItem5.setText("Create Enumeration");
        menuItem5.setImage(plugin.getImage("productDesign/Enumeration.gif"));
        menuItem5.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // DataTypeCreator serves the DataType, Enumeration and PrimitiveType items; only
                // the element type passed differs.
                final DataTypeCreator dataTypeCreator = new DataTypeCreator();
                dataTypeCreator.createElement(pendingCreation, ElementTypes.ENUMERATION);
                menu.dispose();
            }
        });

        final MenuItem menuItem6 = new MenuItem(menu, SWT.PUSH);
        menuItem6.setText("Create PrimitiveType");
        menuItem6.setImage(plugin.getImage("productDesign/PrimitiveType.gif"));
        menuItem6.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final DataTypeCreator dataTypeCreator = new DataTypeCreator();
                dataTypeCreator.createElement(pendingCreation, ElementTypes.PRIMITIVE_TYPE);
                menu.dispose();
            }
        });

        // This check passes the editor, whereas the association menu passes the diagram context.
        if (ProfileSupport.isProfileEditor(pendingCreation.getEditor())) {
            final MenuItem menuItem7 = new MenuItem(menu, SWT.PUSH);
            menuItem7.setText("Create Stereotype");
            menuItem7.setImage(plugin.getImage("productDesign/Stereotype.gif"));
            menuItem7.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    final StereotypeCreator stereotypeCreator = new StereotypeCreator();
                    stereotypeCreator.createElement(pendingCreation, ElementTypes.STEREOTYPE);
                    menu.dispose();
                }
            });
        }

        menu.setEnabled(true);
        menu.setVisible(true);
    }

    public void buildContextMenu(IMenuManager menu) {
    }

}
