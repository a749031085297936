/*
 * Creates GEF edit parts for diagram model objects. It looks up a mapper keyed on the model's
 * exact class, instantiates the chosen edit part class reflectively and attaches the model.
 * Mappers either pick a fixed class or choose one by the type of the parent (context) edit part.
 * Listeners from an extension point are loaded in the constructor and told about every edit part
 * created, along with its parent and model. Models with no mapper get a placeholder edit part
 * instead of an error.
 */
package com.velmetia.diagrams.editpart;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import com.velmetia.diagrams.editor.EditorMessages;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.callbacks.EditPartDropListener;
import com.velmetia.comments.NameEditPart;
import com.velmetia.obf.comments.UnsupportedElementEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.model.NameModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;

public class EditPartFactory2 {
	/**
	 * Chooses the edit part class from the parent edit part's type, which is null when no context
	 * is given.
	 */
	protected interface EditPartMapper {
		Class<? extends EditPart> map(Class<? extends EditPart> hostingEditPartType);
	}

	class ConstantEditPartMapper implements EditPartMapper {
		private final Class<? extends EditPart> targetClass;

		public ConstantEditPartMapper (Class<? extends EditPart> targetClass) {
			this.targetClass = targetClass;
		}

		public Class<? extends EditPart> map(Class<? extends EditPart> hostingEditPartType) {
			return targetClass;
		}
	}

	public class MappingEditPartMapper implements EditPartMapper {
		/**
		 * Maps host edit part types to target types; insertion order is kept, but lookup is by
		 * exact key.
		 */
		private Map<Class<? extends EditPart>, Class<? extends EditPart>> mappings = new LinkedHashMap<Class<? extends EditPart>, Class<? extends EditPart>>();
		private final Class<? extends EditPart> defaultClass;

		/**
		 * mappings is read as alternating pairs, so (A, B, C, D) maps host A to B and host C to D.
		 * Hosts not listed, including a null host, get defaultClass.
		 */
		public MappingEditPartMapper (Class<? extends EditPart> defaultClass, Class<? extends EditPart>... mappings) {
			this.defaultClass = defaultClass;
			for (int i = 0; i < mappings.length; i += 2) {
				this.mappings.put(mappings[i], mappings[i + 1]);
			}
		}

		public Class<? extends EditPart> map(Class<? extends EditPart> hostingEditPartType) {
			Class<? extends EditPart> result = mappings.get(hostingEditPartType);
			if (result == null) {
				result = defaultClass;
			}
			return result;
		}
	}

	/**
	 * Keyed by exact model class, so an instance of a subclass of a registered model finds no
	 * mapper unless that subclass is registered itself.
	 */
	protected Map<Class<?>, EditPartMapper> mappers = new LinkedHashMap<Class<?>, EditPartMapper>();

	protected void register(Class<? extends DiagramObject> subModelClass, Class<? extends EditPart> editPartClass) {
		mappers.put(subModelClass, new ConstantEditPartMapper(editPartClass));
	}

	/**
	 * Listeners are loaded before the built-in registration, and subclasses can add further
	 * mappings through register afterwards.
	 */
	public EditPartFactory2() {
		loadListeners();

		register(NameModel.class, NameEditPart.class);
	}

	/**
	 * When findEditPartClass returns null, the result is an UnsupportedElementEditPart wrapping
	 * the model. Otherwise the class needs a public no-arg constructor, and any reflective failure
	 * surfaces as a RuntimeException. Listeners see the edit part only after its model has been
	 * set.
	 */
	public EditPart createEditPart(EditPart context, Object modelElement) {
		Class<? extends EditPart> editPartClass = findEditPartClass(context,
				modelElement);
		if (editPartClass == null) {
			// unsupported type: log it and fall back to a placeholder edit part
			Throwable fillInStackTrace = new UnsupportedOperationException(
					"Unable to insert Element <" + modelElement
							+ "> because no EditPart can be produced."
							).fillInStackTrace();
			UmlLabLogger.getInstance()
					.log(
							EditorMessages.DiagramsEditPartFactory_1
									+ modelElement.getClass().getName(),
							fillInStackTrace);
			return new UnsupportedElementEditPart(modelElement);
		}
		try {
			EditPart result = editPartClass.newInstance();
			result.setModel(modelElement);
			notifyListeners(result, context, modelElement);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Class<? extends EditPart> findEditPartClass(EditPart context,
			Object modelElement) {
		Class<?> modelElementClass = modelElement.getClass();
		EditPartMapper mapper = mappers.get(modelElementClass);
		if (mapper == null) {
		    // On a miss, a warning is logged with a fresh stack trace for context and null is
		    // returned.
		    UmlLabLogger.getInstance().logWarning(EditorMessages.DiagramsEditPartFactory_2, new NullPointerException().fillInStackTrace(), modelElementClass);
			return null;
		}
		return mapper.map(context != null ? context.getClass() : null);
	}

	public void addListener(EditPartDropListener factoryListener) {
		listeners.add(factoryListener);
	}

	public EditPartDropListener removeListener(
			EditPartDropListener factoryListener) {
		// Returns the listener only if it was registered, and null otherwise.
		if (listeners.remove(factoryListener)) {
			return factoryListener;
		}
		return null;
	}

	/**
	 * Filled once by loadListeners, then changed by addListener and removeListener.
	 */
	protected Collection<EditPartDropListener> listeners;

	private void notifyListeners(EditPart child, EditPart parent,
			Object modelElement) {
		for (EditPartDropListener factoryListener : listeners) {
			factoryListener.reparent(child, parent, modelElement);
		}
	}

	private void loadListeners() {
		// This guard keeps a second call from loading the contributions again.
		if (listeners != null)
			return;
		listeners = new ArrayList<EditPartDropListener>();

		IExtensionPoint point = Platform
				.getExtensionRegistry().getExtensionPoint(
						DiagramsEditorPlugin.EDIT_PART_FACTORY_LISTENER_EP);
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension
					.getConfigurationElements()) {
				try {
					EditPartDropListener listener = (EditPartDropListener) element
							.createExecutableExtension("class");
					listeners.add(listener);
				} catch (CoreException e) {
					// Contributions that fail to instantiate are logged and left out.
					UmlLabLogger.getInstance()
							.log(EditorMessages.DiagramsEditPartFactory_0,
									e);
				}
			}
		}
	}
}
