/*
 * Builds a palette root once and caches it: a toolbar with selection, universal and zoom entries,
 * then a boxes drawer and a lines drawer. Subclasses fill the two drawers and supply getToolClass,
 * the class the universal entry instantiates. The two nested entry types create their tool as
 * their superclass does. They then fire TOOL_ACTIVATED to the entry's property listeners, with
 * null as the old value and the new tool as the new value, so observers hear of every tool an
 * entry creates.
 */
package com.velmetia.diagrams.tools;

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
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Creates {@link PaletteRootWithEntries} objects.
 * 
 * @see PaletteRootWithEntries
 * 
 */
public abstract class PaletteBuilder {

	public static final String TOOL_ACTIVATED = "tool.activated"; //$NON-NLS-1$

	public static final class CombinedToolEntry extends CombinedTemplateCreationEntry {

		public CombinedToolEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall,
				ImageDescriptor iconLarge) {
			super(label, shortDesc, factory, iconSmall, iconLarge);
		}

		@Override
		public Tool createTool() {
			Tool tool = super.createTool();
			listeners.firePropertyChange(TOOL_ACTIVATED, null, tool);
			return tool;
		}
	}

	public static final class ConnectionToolEntry extends ConnectionCreationToolEntry {

		public ConnectionToolEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall,
				ImageDescriptor iconLarge) {
			this(ConnectionTool.class, label, shortDesc, factory, iconSmall, iconLarge);
		}

		/**
		 * class1 replaces the tool class the superclass would use; the five-argument constructor
		 * passes ConnectionTool here.
		 */
		public ConnectionToolEntry(Class<?> class1, String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall,
				ImageDescriptor iconLarge) {
			super(label, shortDesc, factory, iconSmall, iconLarge);
			setToolClass(class1);
		}

		@Override
		public Tool createTool() {
			Tool tool = super.createTool();
			listeners.firePropertyChange(TOOL_ACTIVATED, null, tool);
			return tool;
		}
	}

	private PaletteRootWithEntries palette;

	/**
	 * Creates the palette on first use; calling createPalette directly always builds a new root
	 * and overwrites this cache.
	 */
	public PaletteRootWithEntries getPalette() {
		if (palette == null)
			palette = createPalette();
		return palette;
	}

	public PaletteRootWithEntries createPalette() {
		palette = new PaletteRootWithEntries();
		PaletteToolbar toolbar = new PaletteToolbar(EditorMessages.PaletteFactory_0);

		// Add a selection tool to the palette.
		addSelectionTools(palette, toolbar);
		// Drawers appear in the order they are added: the toolbar, then boxes, then lines.
		palette.add(toolbar);

		// Add a group of drawing tools to the palette.
		PaletteDrawer boxesDrawer = new PaletteDrawer(EditorMessages.Palette_Boxes_Drawer_Label);
		addBoxTools(palette, boxesDrawer);
		palette.add(boxesDrawer);

		// Add a group of drawing tools to the palette.
		PaletteDrawer linesDrawer = new PaletteDrawer(EditorMessages.Palette_Lines_Drawer_Label);
		addLineTools(palette, linesDrawer);
		palette.add(linesDrawer);

		return palette;
	}

	protected abstract void addLineTools(PaletteRootWithEntries palette, PaletteContainer linesDrawer);

	protected abstract void addBoxTools(PaletteRootWithEntries palette, PaletteContainer boxesDrawer);

	protected void addSelectionTools(PaletteRootWithEntries palette, PaletteContainer container) {
		DiagramsEditorPlugin plugin = DiagramsEditorPlugin.getDefault();
		// Add a selection tool to the group
		ToolEntry tool = new PanningSelectionToolEntry(EditorMessages.Palette_Tool_Select_Label);
		container.add(tool);

		UniversalToolEntry uTool = new UniversalToolEntry(plugin.getImageRegistry().getDescriptor("universaltoolPaletteIcon.gif"),
				getToolClass());
		// Makes the universal entry, not the plain selection entry, the palette's default.
		palette.setDefaultEntry(uTool);
		container.add(uTool);

		container.add(new ZoomToolEntry(EditorMessages.Palette_Tool_Zoom_Label, EditorMessages.Palette_Tool_Zoom_Desc));

		// The ink tool entry is created but not added to the palette.
		InkToolEntry _ink = new InkToolEntry(plugin.getImageRegistry().getDescriptor("inktoolPaletteIcon.gif"));
	}

	/**
	 * Factory hook for subclasses, so their creation entries fire TOOL_ACTIVATED when creating a
	 * tool.
	 */
	protected CombinedToolEntry createCombinedEntry(String label, String shortDesc, CreationFactory factory, ImageDescriptor iconSmall,
			ImageDescriptor iconLarge) {
		return new CombinedToolEntry(label, shortDesc, factory, iconSmall, iconLarge);
	}

	/**
	 * ToolEntry creates this class reflectively, so it needs a public no-argument constructor.
	 */
	protected abstract Class<?> getToolClass();

	protected ConnectionToolEntry createConnectionEntry(String label, String shortDesc, CreationFactory factory,
			ImageDescriptor iconSmall, ImageDescriptor iconLarge) {
		return new ConnectionToolEntry(label, shortDesc, factory, iconSmall, iconLarge);
	}

}
