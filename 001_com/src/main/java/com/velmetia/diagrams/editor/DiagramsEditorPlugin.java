/*
 * Acts as the diagram editor's bundle activator and shared service point. start records the
 * running instance for getDefault and migrates an old stereotype preference, and stop clears the
 * instance again. Images come from a registry that loads bundle icons on demand and passes
 * prefixed keys to providers for JDT icons, composed UML icons and overlaid icons. Colors, fonts,
 * drop handlers, stereotype viewers and the stereotype visualization registry are each built on
 * first request and then cached in fields. The two extension-based lists read the platform
 * extension registry only once.
 */
package com.velmetia.diagrams.editor;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.CommandFactory;
import com.velmetia.obf.images.DiagramImageRegistry;
import com.velmetia.properties.ProviderExtension;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.RelatedElementProvider;
import com.velmetia.diagram.ui.RelatedElementRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
import org.eclipse.gef.EditPart;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.uml2.uml.edit.UMLEditPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin.
 */
public class DiagramsEditorPlugin extends AbstractUIPlugin {

	/**
	 * Bundle identifier, used as the prefix of each extension point ID below and as the plugin
	 * reported by DiagramError.
	 */
	public static final String PLUGIN_ID = "com.velmetia.diagrams.editor"; //$NON-NLS-1$

	/**
	 * Extension point IDs are the plugin ID plus a suffix; getDropHandlers, getStereotypeViewers
	 * and EditPartFactory2 look up their extension points through these constants.
	 */
	public static final String DROP_HANDLER_EXTENSION_POINT = PLUGIN_ID + ".dropHandler"; //$NON-NLS-1$
	public static final String EDIT_PART_FACTORY_LISTENER_EXTENSION_POINT = DiagramsEditorPlugin.PLUGIN_ID + ".editPartFactoryListener"; //$NON-NLS-1$
	public static final String MAPPER_CREATION_FACTORY_EXTENSION_POINT = DiagramsEditorPlugin.PLUGIN_ID + ".mapperCreationFactory"; //$NON-NLS-1$
	public static final String STEREOTYPE_VIEWER_FACTORY_EXTENSION_POINT = DiagramsEditorPlugin.PLUGIN_ID + ".stereotypeViewerFactory"; //$NON-NLS-1$

	/* singleton instance */
	private static DiagramsEditorPlugin instance;

	/** The color registry */
	private ImageColorRegistry colorRegistry;

	/** The font registry */
	private FontRegistry fontRegistry;

	/** Collects the stereotype visualizations for diagram elements */
	private RelatedElementRegistry stereotypeVisualizationFactory;

	/** Loaded lazily (via extension points) */
	private List<CommandFactory> dropHandlers;

	/** Loaded lazily (via extension points) */
	private Collection<ProviderExtension> stereotypeViewers;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned right after super.start, so getDefault is non-null for the rest of the bundle's
		// active life.
		instance = this;

		IPreferenceStore preferenceStore = getPreferenceStore();

		// Migrates the boolean "hide stereotypes" preference to the stereotype visualization
		// preference and resets the boolean one.
		if (preferenceStore.getBoolean("com.velmetia.diagrams.editor.hideStereotypes")) { //$NON-NLS-1$
			// putValue stores the stereotype visualization choice without firing property change
			// events; the old boolean flag is then reset to its default.
			preferenceStore.putValue("com.velmetia.diagrams.editor.StereotypeVisualizationPref", //$NON-NLS-1$
					"com.velmetia.diagrams.editor.StereotypeVisualizationPrefHide"); //$NON-NLS-1$
			preferenceStore.setToDefault("com.velmetia.diagrams.editor.hideStereotypes"); //$NON-NLS-1$
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null during and after shutdown.
		instance = null;
		super.stop(context);
	}

	/**
	 * @return the singleton.
	 */
	/** The edit parts that registered themselves on creation, held as long as the diagrams hold them. */
	private final Set<EditPart> editParts = Collections.newSetFromMap(new WeakHashMap<EditPart, Boolean>());

	/**
	 * The set is backed by a WeakHashMap, so a part stays in it only while something else
	 * references it, and registering the same part twice adds nothing.
	 */
	public void registerEditPart(EditPart part) {
		editParts.add(part);
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static DiagramsEditorPlugin getDefault() {
		return instance;
	}

	/**
	 * Checks the image registry first. On a miss it resolves icons/<key> against the bundle root
	 * entry, creates the image and caches it under the same key, so a second call for "class.gif"
	 * returns the cached image. A malformed URL is rethrown as an unchecked RuntimeException.
	 */
	public Image getImage(final String key) {
		Image image = getImageRegistry().get(key);
		if (image != null) {
			return image;
		}

		try {
			image = ImageDescriptor.createFromURL(new URL(
					getBundle().getEntry("/"), "icons/" + key)).createImage(); //$NON-NLS-1$ //$NON-NLS-2$
			getImageRegistry().put(key, image);
			return image;
		} catch (MalformedURLException e) {
			throw new RuntimeException("Cannot create image descriptor", e);
		}
	}

	/**
	 * Uses the calling thread's display if there is one, but when the workbench is running the
	 * workbench display replaces it. With neither, an SWTError with ERROR_THREAD_INVALID_ACCESS is
	 * thrown.
	 */
	@Override
	protected ImageRegistry createImageRegistry() {
		DiagramImageRegistry result = null;
		if (Display.getCurrent() != null) {
			result = new DiagramImageRegistry(this, "icons/", Display.getCurrent()); //$NON-NLS-1$
		}

		if (PlatformUI.isWorkbenchRunning()) {
			result = new DiagramImageRegistry(this, "icons/", PlatformUI.getWorkbench().getDisplay()); //$NON-NLS-1$
		}

		if (result != null) {
			// Keys registered under this prefix are served from JDT's shared images.
			result.registerProvider("org.eclipse.jdt.ui.", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
				@Override
				public ImageDescriptor getImageDescriptor(final String key) {
					return JavaUI.getSharedImages().getImageDescriptor(key);
				}
			});

			// The key is a comma-separated list of UML edit plugin image names. A single name
			// yields that image, while "A,B" stacks A and B into a ComposedImage; EMF's
			// ExtendedImageRegistry then turns the result into a descriptor.
			result.registerProvider("full/", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
				@Override
				public ImageDescriptor getImageDescriptor(final String key) {
					List<Object> images = new ArrayList<Object>();
					ResourceLocator resourceLocator = UMLEditPlugin.INSTANCE;
					StringTokenizer tokens = new StringTokenizer(key, ","); //$NON-NLS-1$
					while (tokens.hasMoreTokens()) {
						images.add(resourceLocator.getImage(tokens.nextToken()));
					}
					Object composedImage = (images.size() == 1) ? images.get(0)
							: new ComposedImage(images);
					return ExtendedImageRegistry
							.getInstance().getImageDescriptor(composedImage);
				}
			});

			result.registerProvider("productDesign/", new DiagramImageRegistry.ImageDescriptorProvider() { //$NON-NLS-1$
				@Override
				public ImageDescriptor getImageDescriptor(final String key) {
					StringTokenizer tokens = new StringTokenizer(key, ","); //$NON-NLS-1$
					// The first token names the base icon and each further token an overlay, so
					// the array has countTokens minus one slots; "base.gif,ovr.gif" gives one
					// slot.
					ImageDescriptor[] overlays = new ImageDescriptor[tokens.countTokens() - 1];
					Image image = imageDescriptorFromPlugin(DiagramsEditorPlugin.PLUGIN_ID, "icons/" + tokens.nextToken()) //$NON-NLS-1$
							.createImage();
					int i = 0;
					while (tokens.hasMoreTokens()) {
						overlays[i++] = imageDescriptorFromPlugin(DiagramsEditorPlugin.PLUGIN_ID,
								"icons/" + tokens.nextToken()); //$NON-NLS-1$
					}
					// DecorationOverlayIcon places overlays by index in JFace's quadrant order:
					// the second token goes top left, the third top right, the fourth bottom left,
					// the fifth bottom right and the sixth underneath.
					return new DecorationOverlayIcon(image, overlays);
				}
			});

			return result;
		}
		// no display available
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	/**
	 * Registers all colors in the registry.
	 */
	private void registerColors() {
		// Requires colorRegistry to be assigned already; getColorRegistry calls this right after
		// creating it.
		colorRegistry.put("colorCommentBackground", new RGB(205, 223, 101)); //$NON-NLS-1$
		colorRegistry.put("colorCommentBorder", new RGB(141, 196, 17)); //$NON-NLS-1$

		colorRegistry.put("colorPackageBackground", new RGB(160, 201, 255)); //$NON-NLS-1$
		colorRegistry.put("colorPackageForeground", new RGB(0, 0, 0)); //$NON-NLS-1$
		colorRegistry.put("colorPackageBorder", new RGB(205, 205, 205)); //$NON-NLS-1$

		colorRegistry.put("colorHintBGFromColor", new RGB(160, 201, 255)); //$NON-NLS-1$
		colorRegistry.put("colorHintBGToColor", new RGB(120, 177, 255)); //$NON-NLS-1$

		colorRegistry.put("colorHintInfoBGToColor", new RGB(182, 210, 123)); //$NON-NLS-1$

		colorRegistry.put("colorCompartmentSeperator", new RGB(204, 204, 204)); //$NON-NLS-1$

		colorRegistry.put("colorDefaultShadow", new RGB(0, 0, 0)); //$NON-NLS-1$

		colorRegistry.put("colorIxvezaBlue", new RGB(60, 145, 255)); //$NON-NLS-1$
		colorRegistry.put("colorIxvezaGreen", new RGB(140, 169, 16)); //$NON-NLS-1$
		colorRegistry.put("colorIxvezaBrown", new RGB(120, 110, 100)); //$NON-NLS-1$

		colorRegistry.put("colorDefaultArmed", new RGB(205, 205, 205)); //$NON-NLS-1$
		colorRegistry.put("colorDefaultHover", new RGB(227, 227, 227)); //$NON-NLS-1$
		colorRegistry.put("colorGray", new RGB(128, 128, 128)); //$NON-NLS-1$
	}

	/**
	 * @return the {@link ImageColorRegistry}
	 */
	public ImageColorRegistry getColorRegistry() {
		// Created and filled on the first call; later calls return the same registry with the same
		// fixed color set.
		if (colorRegistry == null) {
			colorRegistry = new ImageColorRegistry();

			registerColors();
		}
		return colorRegistry;
	}

	/**
	 * @return the font registry.
	 */
	public FontRegistry getFontRegistry() {
		if (fontRegistry == null) {
			// Fonts are bound to the workbench display, so the workbench must exist when this
			// first runs; the font set is registered once, on creation.
			fontRegistry = new FontRegistry(getWorkbench().getDisplay());

			registerFonts();
		}

		return fontRegistry;
	}

	/**
	 * registers all fonts in the font registry
	 */
	private void registerFonts() {
		// Each key maps to one Arial FontData whose size is in points; for example, fontArialBold9
		// is Arial 9 point bold.
		fontRegistry.put("fontArial6", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 6, SWT.NORMAL) }); //$NON-NLS-1$
		fontRegistry.put("fontArial8", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 8, SWT.NORMAL) }); //$NON-NLS-1$
		fontRegistry.put("fontArialBold5", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 5, SWT.BOLD) }); //$NON-NLS-1$
		fontRegistry.put("fontArialBold6", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 6, SWT.BOLD) }); //$NON-NLS-1$
		fontRegistry.put("fontArialBold7", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 7, SWT.BOLD) }); //$NON-NLS-1$
		fontRegistry.put("fontArialBold9", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 9, SWT.BOLD) }); //$NON-NLS-1$
		fontRegistry.put("fontArialBold10", new FontData[] { new FontData( //$NON-NLS-1$
				"Arial", 10, SWT.BOLD) }); //$NON-NLS-1$
	}

	/**
	 * @return the configured list of drop handlers
	 */
	public List<CommandFactory> getDropHandlers() {
		// Built once: each configuration element of each drop handler extension is instantiated
		// from its "class" attribute, in registry order. An element that throws CoreException is
		// logged and skipped. The list stays cached even when empty, so later calls do not rescan
		// the extensions.
		if (dropHandlers == null) {
			dropHandlers = new LinkedList<CommandFactory>();

			IConfigurationElement[] configurationElements;
			IConfigurationElement configurationElement;

			for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(DiagramsEditorPlugin.DROP_HANDLER_EXTENSION_POINT).getExtensions()) {
				configurationElements = extension.getConfigurationElements();
				for (int j = 0, l = configurationElements.length; j < l; ++j) {
					configurationElement = configurationElements[j];
					try {
						CommandFactory dropHandler = (CommandFactory) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
						dropHandlers.add(dropHandler);
					} catch (CoreException e) {
						UmlLabLogger.getInstance().log("Error creating IDropHandler", e); //$NON-NLS-1$
					}
				}
			}
		}
		return dropHandlers;
	}

	/**
	 * @return the configured list of stereotype viewers
	 */
	public Collection<ProviderExtension> getStereotypeViewers() {
		// Built once like the drop handlers, but nothing is instantiated here. Each configuration
		// element is wrapped together with its "stereotype" attribute, which is null when the
		// attribute is absent.
		if (stereotypeViewers == null) {
			stereotypeViewers = new ArrayList<ProviderExtension>();

			IConfigurationElement[] configurationElements;
			IConfigurationElement configurationElement;

			for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(DiagramsEditorPlugin.STEREOTYPE_VIEWER_FACTORY_EXTENSION_POINT).getExtensions()) {
				configurationElements = extension.getConfigurationElements();
				for (int j = 0, l = configurationElements.length; j < l; ++j) {
					configurationElement = configurationElements[j];

					String stereotype = configurationElement.getAttribute("stereotype"); //$NON-NLS-1$
					stereotypeViewers.add(new ProviderExtension(stereotype, configurationElement));
				}
			}
		}
		return stereotypeViewers;
	}

	/**
	 * Creates the visualization registry if no earlier call did, then adds the provider to it.
	 */
	public void addStereotypeVisualization(RelatedElementProvider relatedElementProvider) {
		ensureStereotypeVisualizationFactory();
		stereotypeVisualizationFactory.registerProvider(relatedElementProvider);
	}

	/**
	 * Shared lazy creation, so either addStereotypeVisualization or getVisualizations may be
	 * called first.
	 */
	private void ensureStereotypeVisualizationFactory() {
		if (stereotypeVisualizationFactory == null) {
			stereotypeVisualizationFactory = new RelatedElementRegistry();
		}
	}

	/**
	 * Delegates to the registry's collectRelatedElements, using the providers added so far through
	 * addStereotypeVisualization.
	 */
	public List<DiagramObject> getVisualizations(DiagramObject diagramElement) {
		ensureStereotypeVisualizationFactory();
		return stereotypeVisualizationFactory.collectRelatedElements(diagramElement);
	}

}
