/*
 * Turns diagram model objects into GEF edit parts. It looks up a mapper keyed by the model
 * object's exact class, lets that mapper pick the edit part class from the context edit part's
 * class, and instantiates that class. The constructor first loads reconnect listeners from the
 * plugin's extension point and then registers the built-in rectangle mapping. Each edit part
 * created through a mapping is passed to every listener. An unmapped model is logged and gets a
 * placeholder container part, which listeners do not see.
 */
package com.velmetia.diagrams.editor;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editparts.FreeformContainerEditPart;
import com.velmetia.diagrams.editparts.RectangleNameEditPart;
import com.velmetia.shapes.impl.RectangleVisualImpl;
import com.velmetia.obf.reconnect.EditPartReconnectListener;
import com.velmetia.logging.UmlLabLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;

/**
 * Maps DiagramObject classes to the EditPart classes that display them and notifies
 * the registered listeners about every EditPart it creates.
 */
public class EditPartFactory2 {

	/**
	 * Chooses an edit part class from the context edit part's class, which is null when
	 * createEditPart gets no context part.
	 */
	protected static interface EditPartMapper {
		public Class<? extends EditPart> map(Class<? extends EditPart> editPartClass);
	}
	class ConstantEditPartMapper  implements EditPartMapper {

		private final Class<? extends EditPart> editPartClass;

		public ConstantEditPartMapper(final Class<? extends EditPart> editPartClass) {
			this.editPartClass = editPartClass;
		}

		/**
		 * Ignores the context class and returns the class given at construction; register uses
		 * this for one-to-one mappings.
		 */
		public Class<? extends EditPart> map(final Class<? extends EditPart> editPartClass) {
			return this.editPartClass;
		}

	}

	public class PairEditPartMapper implements EditPartMapper {

		private Map<Class<? extends EditPart>, Class<? extends EditPart>> mapping =
			new LinkedHashMap<Class<? extends EditPart>, Class<? extends EditPart>>();

		private final Class<? extends EditPart> fallbackEditPartClass;

		/**
		 * pairs alternates a context class and a result class: (Fallback, A, X, B, Y) maps A to X,
		 * B to Y and anything else, including null, to Fallback. An odd count throws
		 * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps the later
		 * result.
		 */
		public PairEditPartMapper(final Class<? extends EditPart> fallbackEditPartClass,
				final Class<? extends EditPart>... pairs) {
			this.fallbackEditPartClass = fallbackEditPartClass;

			for (int i = 0; i < pairs.length; i += 2) {
				mapping.put(pairs[i], pairs[i + 1]);
			}
		}

		public Class<? extends EditPart> map(final Class<? extends EditPart> editPartClass) {
			Class<? extends EditPart> result = mapping.get(editPartClass);
			if (result == null) {
				result = fallbackEditPartClass;
			}

			return result;
		}

	}

	/** Mapping from model element class to edit part class / mapper */
	protected Map<Class<?>, EditPartMapper> mappers =
		new LinkedHashMap<Class<?>, EditPartMapper>();

	/**
	 * Replaces any earlier mapper for the same model class.
	 */
	protected void register(final Class<? extends DiagramObject> diagramElementClass,
			final Class<? extends EditPart> editPartClass) {
		mappers.put(diagramElementClass, new ConstantEditPartMapper(editPartClass));
	}



	protected Collection<EditPartReconnectListener> editPartFactoryListeners;



	/**
	 * loadListeners must run first, because addListener, removeListener and notifyListeners use
	 * the list without a null check.
	 */
	public EditPartFactory2() {
		loadListeners();
		register(RectangleVisualImpl.class, RectangleNameEditPart.class);




	}

	/**
	 * Create an EditPart for a given model element. If no EditPart class is mapped for the
	 * model element, the problem is logged and a placeholder edit part is returned.
	 *
	 * @param part (Optional) The context EditPart
	 * @param input The input model element
	 */
	public EditPart createEditPart(EditPart part,
			final Object input) {
		Class<? extends EditPart> editPartClass = getEditPartClass(part, input);

		// No mapping: log it and fall back to a placeholder edit part.
		if (editPartClass == null) {
			UnsupportedOperationException exception = new UnsupportedOperationException(new StringBuilder("Unable to insert Element <")
					.append(input).append("> because no EditPart can be produced.").toString());
			exception.fillInStackTrace();
			UmlLabLogger
					.getInstance()
					.log(EditorMessages.DiagramsEditPartFactory_1 + input.getClass().getName(),
							exception);
			// The placeholder wraps the input as its model.
			return new FreeformContainerEditPart(input);
		}

		// The mapped class needs an accessible no-argument constructor. Any failure here,
		// including an exception thrown by a listener, is rethrown wrapped in a RuntimeException.
		try {
			final EditPart result = editPartClass.newInstance();
			result.setModel(input);
			// Listeners receive the new part, the context part passed in as part, and the model.
			notifyListeners(result, part, input);
			return result;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Class<? extends EditPart> getEditPartClass(EditPart part, final Object input) {
		// The lookup uses the exact runtime class, so a subclass of a registered model class finds
		// no mapper; a null input throws NullPointerException here.
		final Class<? extends Object> objectClass = input.getClass();
		final EditPartMapper mapper = mappers.get(objectClass);
		if (mapper == null) {
			UmlLabLogger.getInstance().logWarning(
				EditorMessages.DiagramsEditPartFactory_2,
				new NullPointerException().fillInStackTrace(),
				objectClass);
			return null;
		}

		final Class<? extends EditPart> result = mapper.map(
			part != null ? part.getClass() : null);
		return result;
	}

	public void addListener(final EditPartReconnectListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice for each created part.
		editPartFactoryListeners.add(listener);
	}

	public EditPartReconnectListener removeListener(final EditPartReconnectListener listener) {
		// Removes one matching entry and returns the listener, or returns null if it was not
		// registered.
		if (editPartFactoryListeners.remove(listener)) {
			return listener;
		} else {
			return null;
		}
	}

	private void notifyListeners(final EditPart newEditPart, final EditPart oldEditPart, final Object inputModel) {
		for (EditPartReconnectListener listener : editPartFactoryListeners) {
			listener.onReconnect(newEditPart, oldEditPart, inputModel);
		}
	}

	/**
	 * The null check makes this a no-op after the first call. Listeners whose creation fails are
	 * logged and skipped, so the list may end up empty.
	 */
	private void loadListeners() {
		if (editPartFactoryListeners == null) {
			editPartFactoryListeners = new ArrayList<EditPartReconnectListener>();

			IConfigurationElement[] configurationElements;
			IConfigurationElement configurationElement;

			for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(DiagramsEditorPlugin.EDIT_PART_FACTORY_LISTENER_EXTENSION_POINT).getExtensions()) {
				configurationElements = extension.getConfigurationElements();
				for (int j = 0, l = configurationElements.length; j < l; ++j) {
					configurationElement = configurationElements[j];
					try {
						EditPartReconnectListener epfl = (EditPartReconnectListener) configurationElement.createExecutableExtension("class");
						editPartFactoryListeners.add(epfl);
					} catch (CoreException e) {
						UmlLabLogger.getInstance().log(EditorMessages.DiagramsEditPartFactory_0, e);
					}
				}
			}
		}
	}

}
