/*
 * Eclipse UI plugin activator for the diagram editor, holding shared images, colors, fonts, drop
 * handlers and stereotype data for the rest of the editor. start publishes the singleton and
 * migrates an old stereotype preference, and stop clears the singleton. getImage loads icons from
 * the bundle's icons folder into an image registry. That registry resolves keys through providers
 * chosen by key prefix. Colors, fonts, drop handlers, stereotype viewers and the stereotype
 * manager are each created on first request and then cached for the plugin's life. Callers must
 * therefore go through the getters rather than the fields.
 */
package com.velmetia.diagrams.editpart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.commands.CommandFactory;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagrams.editparts.StereotypeListener;
import com.velmetia.diagrams.editparts.StereotypeManager;
import com.velmetia.obf.images.LazyImageRegistry;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.stereotypeui.StereotypeSectionDescriptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.ui.provider.ExtendedImageRegistry;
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

public class DiagramsPlugin extends AbstractUIPlugin {

	/**
	 * Base for every extension point ID below, and the plugin ID reported by each DiagramError.
	 */
	public static final String PLUGIN_ID = "com.velmetia.diagrams.editor";

	public static final String DROP_HANDLER_EP = PLUGIN_ID + ".dropHandler";

	public static final String EDIT_PART_FACTORY_LISTENER_EP = PLUGIN_ID + ".editPartFactoryListener";

	public static final String MAPPER_CREATION_FACTORY_EP = PLUGIN_ID + ".mapperCreationFactory";

	public static final String STEREOTYPE_VIEWER_FACTORY_EP = PLUGIN_ID + ".stereotypeViewerFactory";

	/**
	 * Set in start and cleared in stop, so getInstance returns null outside the bundle's active
	 * period.
	 */
	private static DiagramsPlugin instance;

	/**
	 * Filled by initColors on the first getColorRegistry call, so read it only through that
	 * getter.
	 */
	private ImageColorRegistry colorRegistry; // lazy loaded

	private FontRegistry fontRegistry; // lazy loaded

	private StereotypeManager stereotypeManager; // lazy loaded

	/**
	 * Built once from the drop handler extension point, so contributions that appear after the
	 * first call are not picked up.
	 */
	private List<CommandFactory> dropHandlers; // lazy loaded

	private Collection<StereotypeSectionDescriptor> stereotypeViewers; // lazy loaded

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;

		IPreferenceStore preferenceStore = getPreferenceStore();
		// Migrates the old boolean hide-stereotypes setting: when it was on, the newer
		// visualization preference is set to its hide value.
		boolean hideSterotypesOldPreferenceValue = preferenceStore.getBoolean("com.velmetia.diagrams.editor.hideStereotypes");
		if (hideSterotypesOldPreferenceValue) {
			preferenceStore.putValue("com.velmetia.diagrams.editor.StereotypeVisualizationPref", "com.velmetia.diagrams.editor.StereotypeVisualizationPrefHide");
			// Resetting the old key removes its stored value, so the stored true that triggered
			// this migration is gone on the next start.
			preferenceStore.setToDefault("com.velmetia.diagrams.editor.hideStereotypes");
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getInstance returns null from the moment shutdown begins.
		instance = null;
		super.stop(context);
	}

	public static DiagramsPlugin getInstance() {
		return instance;
	}

	/**
	 * Returns the cached image for path, or loads it from the bundle's icons folder and caches it
	 * under the same key; for example, "a/b.gif" resolves to icons/a/b.gif relative to the bundle
	 * root. The registry owns the created image, so callers must not dispose it.
	 */
	public Image getImage(String path) {
		Image image = getImageRegistry().get(path);
		if (image != null) {
			return image;
		}
		try {
			ImageDescriptor descriptor = ImageDescriptor.createFromURL(new URL(getBundle().getEntry("/"), "icons/" + path));
			image = descriptor.createImage();
			getImageRegistry().put(path, image);
			return image;
		} catch (MalformedURLException e) {
			// A malformed path is reported as an unchecked error instead of a null result.
			throw new RuntimeException("Cannot create image descriptor", e); //$NON-NLS-1$
		}
	}

	/**
	 * Called by AbstractUIPlugin on the first getImageRegistry call. A registry is built on the
	 * current thread's display, and replaced by one on the workbench display when the workbench is
	 * running. With neither, no display exists to create images on, and an invalid-thread SWTError
	 * is thrown.
	 */
	protected ImageRegistry createImageRegistry() {
		LazyImageRegistry reg = null;

		if (Display.getCurrent() != null) {
			reg = new LazyImageRegistry(this, "icons/", Display.getCurrent()); //$NON-NLS-1$
		}

		if (PlatformUI.isWorkbenchRunning()) {
			reg = new LazyImageRegistry(this, "icons/", PlatformUI.getWorkbench().getDisplay()); //$NON-NLS-1$
		}

		if (reg != null) {
			// Keys with this prefix are resolved from JDT's shared images.
			reg.registerProvider("org.eclipse.jdt.ui.", new LazyImageRegistry.DescriptorProvider() { //$NON-NLS-1$

				@Override
				public ImageDescriptor createDescriptor(String uri) {
					return JavaUI.getSharedImages().getImageDescriptor(uri);
				}
			});

			reg.registerProvider("full/", new LazyImageRegistry.DescriptorProvider() { //$NON-NLS-1$

				@Override
				public ImageDescriptor createDescriptor(String uri) {
					// Splits the key on commas and fetches each piece from the UML2 edit plugin's
					// images. One piece gives a plain descriptor; several are layered into one
					// ComposedImage, so "a,b" yields a two-layer image.
					List<Object> urls = new ArrayList<Object>();
					ResourceLocator obj = UMLEditPlugin.INSTANCE;
					for (StringTokenizer tokenizer = new StringTokenizer(uri, ","); tokenizer.hasMoreTokens();) {
						urls.add(obj.getImage((String) tokenizer.nextToken()));
					}

					Object image = null;
					ImageDescriptor result = null;
					if (urls.size() == 1) {
						image = urls.get(0);
						result = ExtendedImageRegistry.getInstance().getImageDescriptor(image);
					} else {
						image = new ComposedImage(urls);
						result = ExtendedImageRegistry.getInstance().getImageDescriptor(image);
					}
					return result;
				}
			});

			reg.registerProvider("productDesign/", new LazyImageRegistry.DescriptorProvider() { //$NON-NLS-1$

				@Override
				public ImageDescriptor createDescriptor(String uri) {
					// main-icon,decorator1,decorator2 ...
					StringTokenizer tokenizer = new StringTokenizer(uri, ","); //$NON-NLS-1$
					// The first token is the base icon and the rest are overlays, so
					// "base.gif,x.gif,y.gif" gives a two-slot array with x in slot 0 and y in slot
					// 1.
					ImageDescriptor[] descs = new ImageDescriptor[(tokenizer.countTokens() - 1)];

					// base image
					Image image = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + tokenizer.nextToken()).createImage(); //$NON-NLS-1$

					// overlay images
					int i = 0;
					while (tokenizer.hasMoreTokens()) {
						descs[i] = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + tokenizer.nextToken()); //$NON-NLS-1$
						i++;
					}
					return new DecorationOverlayIcon(image, descs);
				}
			});

			reg.registerProvider("__disabled__/", new LazyImageRegistry.DescriptorProvider() { //$NON-NLS-1$

				@Override
				public ImageDescriptor createDescriptor(String uri) {
					// Strips the prefix and looks up the normal image's descriptor in this same
					// registry, then wraps it with the SWT disabled flag; for example,
					// "__disabled__/run.gif" looks up "run.gif".
					String oriUri = uri.replaceFirst("__disabled__/", ""); //$NON-NLS-1$ //$NON-NLS-2$
					return ImageDescriptor.createWithFlags(getImageRegistry().getDescriptor(oriUri), SWT.IMAGE_DISABLE);
				}
			});

			return reg;
		}
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	/**
	 * Runs only from getColorRegistry, right after the registry is created, because it writes into
	 * that field.
	 */
	private void initColors() {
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
		colorRegistry.put("colorWhite", new RGB(255, 255, 255)); //$NON-NLS-1$
	}

	/**
	 * Return the colorRegistry.
	 *
	 * @return {@link ImageColorRegistry} the colorRegistry
	 */
	public ImageColorRegistry getColorRegistry() {
		// The first call creates the registry and fills the named colors; later calls return the
		// same instance.
		if (colorRegistry == null) {
			colorRegistry = new ImageColorRegistry();
			initColors();
		}
		return colorRegistry;
	}

	/**
	 * Return the fontRegistry.
	 *
	 * @return {@link FontRegistry} the fontRegistry
	 */
	public FontRegistry getFontRegistry() {
		if (fontRegistry == null) {
			// Needs the running workbench's display, so the first call must happen while the
			// workbench is up.
			fontRegistry = new FontRegistry(getWorkbench().getDisplay());
			initFonts();
		}
		return fontRegistry;
	}

	/**
	 * Each key maps to a single Arial FontData whose point size matches the number in the key; for
	 * example, fontArialBold7 is Arial 7 bold.
	 */
	private void initFonts() {
		fontRegistry.put("fontArial6", new FontData[] { new FontData("Arial", 6, SWT.NORMAL) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArial8", new FontData[] { new FontData("Arial", 8, SWT.NORMAL) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArialBold5", new FontData[] { new FontData("Arial", 5, SWT.BOLD) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArialBold6", new FontData[] { new FontData("Arial", 6, SWT.BOLD) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArialBold7", new FontData[] { new FontData("Arial", 7, SWT.BOLD) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArialBold9", new FontData[] { new FontData("Arial", 9, SWT.BOLD) }); //$NON-NLS-1$ //$NON-NLS-2$
		fontRegistry.put("fontArialBold10", new FontData[] { new FontData("Arial", 10, SWT.BOLD) }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public List<CommandFactory> getDropHandlers() {
		// Built once: each configuration element of the drop handler extension point contributes
		// the object named by its class attribute.
		if (dropHandlers == null) {
			dropHandlers = new LinkedList<CommandFactory>();
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(DiagramsPlugin.DROP_HANDLER_EP);
			for (IExtension extension : point.getExtensions()) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					try {
						CommandFactory handler = (CommandFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
						dropHandlers.add(handler);
					} catch (CoreException e) {
						// A contribution that fails to instantiate is logged and skipped, and the
						// remaining ones still load.
						UmlLabLogger.getInstance().log("Error creating IDropHandler", e); //$NON-NLS-1$
					}
				}
			}
		}
		return dropHandlers;
	}

	public Collection<StereotypeSectionDescriptor> getStereotypeViewers() {
		// Unlike the drop handlers, nothing is instantiated here. Each element is only wrapped
		// together with its stereotype attribute, which is null when the attribute is absent.
		if (stereotypeViewers == null) {
			stereotypeViewers = new ArrayList<StereotypeSectionDescriptor>();
			IExtensionPoint elements = Platform.getExtensionRegistry().getExtensionPoint(DiagramsPlugin.STEREOTYPE_VIEWER_FACTORY_EP);
			for (IExtension extension : elements.getExtensions()) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					String stereotype = element.getAttribute("stereotype"); //$NON-NLS-1$
					StereotypeSectionDescriptor configElem = new StereotypeSectionDescriptor(stereotype, element);
					stereotypeViewers.add(configElem);
				}
			}
		}
		return stereotypeViewers;
	}

	/**
	 * Creates the stereotype manager on demand, so listeners can be added before any stereotype
	 * query.
	 */
	public void addStereotype(StereotypeListener listener) {
		initStereotypeManager();
		stereotypeManager.addListener(listener);
	}

	private void initStereotypeManager() {
		if (stereotypeManager == null) {
			stereotypeManager = new StereotypeManager();
		}
	}

	/**
	 * Delegates to the shared manager, creating it first if needed.
	 */
	public List<DiagramObject> getStereotypes(DiagramObject model) {
		initStereotypeManager();
		return stereotypeManager.getStereotypes(model);
	}

}
