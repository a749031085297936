/*
 * Sets up the class diagram editor on top of DiagramEditor. It supplies the factories, palette
 * builder, tool input, diagram kind, license scope and model filters that the base class asks for,
 * and it registers listeners over the editor's life. In init it adds a listener to the shared
 * DiagramsEditorPlugin preference store that refreshes the diagram when the icon scheme preference
 * changes. configureGraphicalViewer adds create-element and create-relation entries to the
 * viewer's context menu and registers a NearestPartFinder with the NavigationStrategyRegistry.
 * dispose removes both registrations using the same stored instances. Once the editor is ready,
 * the extension and stereotype tools are removed from the palette unless the diagram is a profile.
 */
package com.velmetia.diagrams.classdiagram.editor;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.diagram.NearestPartFinder;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.tools.PaletteBuilder;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.obf.filters.FilterManager;
import com.velmetia.obf.filters.ColorPublicMembersFilter;
import com.velmetia.obf.filters.HideNonPublicFilter;
import com.velmetia.obf.filters.HideStaticFilter;
import com.velmetia.obf.gestures.GestureHandler;
import com.velmetia.obf.hints.SelectionHintProvider;
import com.velmetia.editor.actions.ContextMenuFilter;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.umllab.hints.HintProvider;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.diagram.ui.PaletteRootWithEntries;
import com.velmetia.diagram.ui.NavigationStrategyRegistry;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;

/**
 * Diagram editor instance
 */
public class ClassDiagramEditor
        extends DiagramEditor {

    /**
     * The id of the editor specified by the extension.
     */
    public static final String EDITOR_ID =
            "com.velmetia.diagrams.classdiagram.gef.editors.Editor"; //$NON-NLS-1$

    /**
     * The id of the diagram (NOT this editor) specified by the extension.
     */
    public static final String DIAGRAM_ID =
            "com.velmetia.diagrams.classdiagram"; //$NON-NLS-1$

    /**
     * The id of the context that shall be activated.
     */
    public static final String CONTEXT_ID =
            "com.velmetia.diagrams.classdiagrameditor.context";

    /** the diagram listener instance */
    private NavigationStrategyRegistry.NavigationStrategy diagramListener;

    /**
     * A property listener which refreshes the diagram when the icon scheme changes.
     */
    private IPropertyChangeListener iconSchemeListener =
            new IPropertyChangeListener() {

                /**
                 * {@inheritDoc}
                 */
                public void propertyChange(PropertyChangeEvent event) {
                    // The constant is compared first, so an event with a null property name is
                    // simply ignored instead of throwing.
                    if ("com.velmetia.diagrams.editor.IconScheme".equals(event
                            .getProperty())) {
                        // A fresh refresh command is built for each matching event and executed at
                        // once, outside any command stack shown here.
                        new RefreshDiagramCommand(ClassDiagramEditor.this)
                                .execute();
                    }
                }
            };

    /**
     * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createPartControl(Composite parent) {
        // The inherited control must exist before the editor-specific context is activated on this
        // part's site.
        super.createPartControl(parent);
        getSite().getService(IContextService.class)
                .activateContext(CONTEXT_ID);
    }

    protected GestureHandler getGestureHandler() {
        return GestureHandler.DEFAULT;
    }
    
    protected boolean supportsFilters() {
        return true;
    }

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#init(org.eclipse.ui.IEditorSite,
     *      org.eclipse.ui.IEditorInput)
     */
    @Override
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException {
        // super.init runs first so the site and input are in place before the listener is
        // attached.
        super.init(site, input);
        // The listener goes onto a store shared by the whole plugin, so it stays attached after
        // the editor closes unless dispose removes this same instance.
        DiagramsEditorPlugin.getDefault()
                .getPreferenceStore().addPropertyChangeListener(
                        iconSchemeListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Removes the exact NearestPartFinder instance that configureGraphicalViewer stored in
        // diagramListener, then drops the reference.
        NavigationStrategyRegistry.getInstance()
                .removeStrategy(diagramListener);
        diagramListener = null;
        // Detaching the icon scheme listener here stops the shared preference store from
        // refreshing this editor after it has been disposed.
        DiagramsEditorPlugin.getDefault()
                .getPreferenceStore().removePropertyChangeListener(
                        iconSchemeListener);
        // The superclass is disposed last, after this class has removed its own registrations.
        super.dispose();
    }

    /**
     * Creates the hint handler of this editor.
     * 
     * @return the hint handler
     */
    protected HintProvider createPaletteHelper() {

        return new SelectionHintProvider();
    }

    /**
     * Creates the edit part factory of this editor.
     * 
     * @return the edit part factory
     */
    protected EditPartFactory createEditPartFactory() {
        return new DiagramEditPartFactory();
    }

    /**
     * Adds the popup menu entries and registers the diagram listener.
     * 
     * @see org.eclipse.gef.ui.parts.GraphicalEditor#configureGraphicalViewer()
     */
    @Override
    public void configureGraphicalViewer() {
        // The inherited configuration runs first, so the viewer and its context menu exist before
        // entries are added to that menu.
        super.configureGraphicalViewer();
        MenuManager popupMenuManager =
                getGraphicalViewer().getContextMenu();

        // Each registered prefix is tied to a tool category: UNIVERSAL_TOOL_NODE for element
        // creation commands and UNIVERSAL_TOOL_LINK for relation creation commands.
        ContextMenuFilter popupHandler =
                new ContextMenuFilter(this);

        // Entries for creating elements
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                "com.velmetia.diagrams.classdiagram.createClassCommand");
        // Prefixes use two styles, createXCommand and create.x, and both are registered as they
        // stand.
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                "com.velmetia.diagrams.classdiagram.createComponentCommand");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                "com.velmetia.diagrams.classdiagram.create.datatype");
        popupHandler
                .registerPrefix(
                        ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                        "com.velmetia.diagrams.classdiagram.createEnumerationCommand");
        popupHandler
                .registerPrefix(
                        ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                        "com.velmetia.diagrams.classdiagram.createInterfaceCommand");
        popupHandler.registerPrefix(
                ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                "com.velmetia.diagrams.classdiagram.createPackageCommand");
        popupHandler
                .registerPrefix(
                        ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                        "com.velmetia.diagrams.classdiagram.create.primitivetype");
        popupHandler
                .registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_NODE,
                        "com.velmetia.diagrams.classdiagram.createStereotypeCommand");

        // Entries for creating relations
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.classdiagram.createReferenceCommand");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.classdiagram.createAggregationCommand");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.classdiagram.createCompositionCommand");
        popupHandler
                .registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                        "com.velmetia.diagrams.classdiagram.createGeneralizationCommand");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.classdiagram.createAssociationCommand");
        popupHandler
                .registerPrefix(
                        ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                        "com.velmetia.diagrams.classdiagram.create.stereotypeextension");
        popupHandler
                .registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                        "com.velmetia.diagrams.classdiagram.createContainmentCommand");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
        		"com.velmetia.diagrams.classdiagram.create.packageImport");
        popupHandler.registerPrefix(ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
        		"com.velmetia.diagrams.classdiagram.create.packageMerge");
        // The usage and dependency entries use the shared diagrams.editor prefix rather than the
        // classdiagram one.
        popupHandler.registerPrefix(
                ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.editor.createUsage");
        popupHandler.registerPrefix(
                ContextMenuFilter.ToolCategory.UNIVERSAL_TOOL_LINK,
                "com.velmetia.diagrams.editor.createDependency");
        // All prefixes are registered before the handler is attached as a menu listener, so it is
        // complete before the menu first shows.
        popupMenuManager.addMenuListener(popupHandler);

        // The instance is kept in a field so that dispose can remove the same object from the
        // registry.
        diagramListener = new NearestPartFinder();
        NavigationStrategyRegistry.getInstance()
                .addStrategy(diagramListener);
    }

    /**
     * Enable or disable extension actions.
     */
    @Override
    protected void onEditorReady() {
        // The palette may be null, for example before editor support has built it, and then
        // nothing is removed.
        PaletteRootWithEntries toolRegistry = getEditorSupport().getPalette();

        // Disable the extension and stereotype creation tools
        if (toolRegistry != null && !ClassifierUtil.isProfile(getResolvedDiagram())) {
            // Entries are removed by their palette ids.
            toolRegistry.removeEntry("toolExtensionCreation");
            toolRegistry.removeEntry("toolStereotypeCreation");
        }
    }

    /**
     * The class diagram licence scope is requested when the editor opens.
     */
    protected LicenseScope getLicenseRequest() {
        // This scope is what the editor requests when it opens.
        return LicenseScope.CLASS_DIAGRAM;
    }

    /**
     * Without a licence for the scope the editor does not open.
     */
    protected boolean isLicenseFallbackAllowed() {
        // Returning false means no fallback when the license for the scope is missing.
        return false;
    }

    /**
     * Get the plugin id this editor is linked with
     * 
     * @return the plugin id
     */
    public String getPluginID() {
        return DiagramPlugin.PLUGIN_ID;
    }

    /**
     * {@inheritDoc}
     */
    protected DiagramGraph getDiagramTemplate() {
        return ClassifierFactory.eINSTANCE.createRealization();
    }

    /**
     * {@inheritDoc}
     */
    protected String getDiagramKind() {
        // This literal is the same string as DIAGRAM_ID.
        return "com.velmetia.diagrams.classdiagram"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    protected ToolInput<?> createToolProvider() {
        return new ToolInput<ClassDiagramEditor>();
    }

    /**
     * {@inheritDoc}
     */
    protected PaletteBuilder createEditorSupport() {
        return new ClassDiagramPaletteFactory();
    }

    /**
     * {@inheritDoc}
     */
    public String getID() {
        return EDITOR_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureSync(FilterManager filters) {
        // Hiding of non-public and static members and colouring of public ones are added on top of the
        // inherited filters.
        super.configureSync(filters);
        // The three filters are added in this order, after the inherited filters set up by
        // super.configureSync.
        filters.addFilter(new HideNonPublicFilter());
        filters.addFilter(new HideStaticFilter());
        filters.addFilter(new ColorPublicMembersFilter());
    }
}
