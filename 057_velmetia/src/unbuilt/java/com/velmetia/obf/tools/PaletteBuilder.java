/*
 * Builds a GEF palette and caches it. The palette holds a toolbar of selection, universal and zoom
 * tools, then a boxes drawer and a lines drawer whose entries come from subclasses. Subclasses
 * also name the default tool class used by the universal entry. The nested entries announce each
 * tool they create by firing TOOL_ACTIVATED_PROPERTY on their own listeners, with the new tool as
 * the new value, so observers registered on an entry learn when its tool is made.
 */
package com.velmetia.obf.tools;

import com.velmetia.diagram.ui.PaletteRootWithEntries;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class PaletteBuilder
{
    /**
     * Property name fired by both nested entries; the old value is always null.
     */
    public static final String TOOL_ACTIVATED_PROPERTY = "tool.activated";
    
    public static final class CombinedToolEntry extends CombinedTemplateCreationEntry
    {
        public CombinedToolEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall, ImageDescriptor iconLarge)
        {
            super(label, shortDesc, factory, iconSmall, iconLarge);
        }
        
        @Override
        public Tool createTool()
        {
            Tool tool = super.createTool();
            // Fired after creation, once per createTool call. Because the old value is null, the
            // change always fires.
            listeners.firePropertyChange(TOOL_ACTIVATED_PROPERTY, null, tool);
            return tool;
        }
    }
    
    public static final class ConnectionToolEntry extends ConnectionCreationToolEntry
    {
        public ConnectionToolEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall, ImageDescriptor iconLarge)
        {
            // Defaults the tool class to ConnectionTool.
            this(ConnectionTool.class, label, shortDesc, factory, iconSmall, iconLarge);
        }
        
        public ConnectionToolEntry(Class<?> classClass, String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall, ImageDescriptor iconLarge)
        {
            super(label, shortDesc, factory, iconSmall, iconLarge);
            // Set after super, so it replaces the tool class chosen by
            // ConnectionCreationToolEntry.
            setToolClass(classClass);
        }
        
        @Override
        public Tool createTool()
        {
            Tool tool = super.createTool();
            listeners.firePropertyChange(TOOL_ACTIVATED_PROPERTY, null, tool);
            return tool;
        }
    }
    
    private PaletteRootWithEntries palette;

    public PaletteRootWithEntries getPalette()
    {
        // Built lazily on the first call and reused afterwards.
        if (palette == null)
        {
            palette = createPalette();
        }
        return palette;
    }

    public PaletteRootWithEntries createPalette()
    {
        // Calling createPalette directly builds a new root and replaces the cached one.
        palette = new PaletteRootWithEntries();
        PaletteToolbar tb = new PaletteToolbar(EditorMessages.PaletteFactory_0);
        // The order of the adds sets the display order: toolbar, then boxes, then lines.
        addSelectionTools(palette, tb);
        palette.add(tb);

        PaletteDrawer drawer = new PaletteDrawer(EditorMessages.Palette_Boxes_Drawer_Label);
        addBoxTools(palette, drawer);
        palette.add(drawer);

        drawer = new PaletteDrawer(EditorMessages.Palette_Lines_Drawer_Label);
        addLineTools(palette, drawer);
        palette.add(drawer);
        return palette;
    }
    
    /**
     * Subclasses add their entries to the given container; the palette is passed as well.
     */
    protected abstract void addLineTools(PaletteRootWithEntries palette, PaletteContainer container);

    protected abstract void addBoxTools(PaletteRootWithEntries palette, PaletteContainer container);

    protected void addSelectionTools(PaletteRootWithEntries palette, PaletteContainer container)
    {
        DiagramsEditorPlugin plugin = DiagramsEditorPlugin.getDefault();
        container.add(new PanningSelectionToolEntry(EditorMessages.Palette_Tool_Select_Label));
        
        UniversalToolEntry universalEntry = new UniversalToolEntry(plugin.getImageRegistry().getDescriptor("universaltoolPaletteIcon.gif"), getDefaultToolClass());
        // The universal entry becomes the palette's default, which is the tool active when no
        // other is chosen.
        palette.setDefaultEntry(universalEntry);
        container.add(universalEntry);
        
        container.add(new ZoomToolEntry(EditorMessages.Palette_Tool_Zoom_Label, EditorMessages.Palette_Tool_Zoom_Desc));
        
        new InkToolEntry(plugin.getImageRegistry().getDescriptor("inktoolPaletteIcon.gif"));
    }
    
    /**
     * Factory methods for subclasses, so that their entries fire the activation property.
     */
    protected CombinedToolEntry createCombinedEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall, ImageDescriptor iconLarge)
    {
        return new CombinedToolEntry(label, shortDesc, factory, iconSmall, iconLarge);
    }
    
    protected ConnectionToolEntry createConnectionEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall, ImageDescriptor iconLarge)
    {
        return new ConnectionToolEntry(label, shortDesc, factory, iconSmall, iconLarge);
    }
    
    /**
     * The tool class that the universal entry instantiates.
     */
    protected abstract Class<?> getDefaultToolClass();
}
