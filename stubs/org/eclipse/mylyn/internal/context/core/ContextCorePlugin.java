/*
 * Stand-in for Mylyn 3 context core (not served; the served Mylyn 2.0 core keeps its plug-in under
 * another name): holds the structure bridges and the context manager. Bridges are those added here
 * and, when the platform runs, those contributed to org.eclipse.mylyn.context.core.bridges. The
 * manager keeps one active context, built from the Mylyn 2.0 context model.
 */
package org.eclipse.mylyn.internal.context.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mylyn.context.core.AbstractContextListener;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextChangeEvent;
import org.eclipse.mylyn.context.core.ContextChangeEvent.ContextChangeKind;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionContextManager;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.monitor.core.InteractionEvent;

public class ContextCorePlugin {

	public static final String BRIDGES_EXTENSION_POINT = "org.eclipse.mylyn.context.core.bridges";

	private static final ContextCorePlugin INSTANCE = new ContextCorePlugin();

	private final Map<String, AbstractContextStructureBridge> bridges = new ConcurrentHashMap<String, AbstractContextStructureBridge>();

	private final Manager contextManager = new Manager();

	private boolean bridgesRead;

	public static ContextCorePlugin getDefault() {
		return INSTANCE;
	}

	public static IInteractionContextManager getContextManager() {
		return INSTANCE.contextManager;
	}

	/**
	 * Registers the bridge for its content type, replacing the one registered before.
	 */
	public void addStructureBridge(AbstractContextStructureBridge bridge) {
		bridges.put(bridge.getContentType(), bridge);
	}

	public AbstractContextStructureBridge getStructureBridge(String contentType) {
		readContributedBridges();
		return contentType == null ? null : bridges.get(contentType);
	}

	/**
	 * The bridge that accepts the object; bridges with a parent content type are asked first.
	 */
	public AbstractContextStructureBridge getStructureBridge(Object object) {
		readContributedBridges();
		AbstractContextStructureBridge found = null;
		for (AbstractContextStructureBridge bridge : bridges.values()) {
			if (bridge.acceptsObject(object)) {
				if (bridge.getParentContentType() != null) {
					return bridge;
				}
				if (found == null) {
					found = bridge;
				}
			}
		}
		return found;
	}

	private synchronized void readContributedBridges() {
		if (bridgesRead || !Platform.isRunning()) {
			return;
		}
		bridgesRead = true;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(BRIDGES_EXTENSION_POINT)) {
			try {
				Object bridge = element.createExecutableExtension("class");
				if (bridge instanceof AbstractContextStructureBridge) {
					AbstractContextStructureBridge structureBridge = (AbstractContextStructureBridge) bridge;
					String parent = element.getAttribute("parentContentType");
					if (parent != null) {
						structureBridge.setParentContentType(parent);
					}
					bridges.putIfAbsent(structureBridge.getContentType(), structureBridge);
				}
			} catch (CoreException e) {
				Platform.getLog(ContextCorePlugin.class).log(e.getStatus());
			}
		}
	}

	/**
	 * The context manager: one active context at a time, whose elements gain interest from the
	 * interaction events they receive.
	 */
	private static final class Manager implements IInteractionContextManager {

		private final List<AbstractContextListener> listeners = new CopyOnWriteArrayList<AbstractContextListener>();

		private InteractionContext activeContext;

		public synchronized IInteractionContext getActiveContext() {
			return activeContext;
		}

		public boolean isContextActive() {
			return getActiveContext() != null;
		}

		public void activateContext(String handleIdentifier) {
			InteractionContext previous;
			InteractionContext context = new InteractionContext(handleIdentifier, new ScalingFactors());
			synchronized (this) {
				previous = activeContext;
			}
			if (previous != null) {
				deactivateContext(previous.getHandleIdentifier());
			}
			notify(new ContextChangeEvent(ContextChangeKind.PRE_ACTIVATED, handleIdentifier, context, null));
			synchronized (this) {
				activeContext = context;
			}
			notify(new ContextChangeEvent(ContextChangeKind.ACTIVATED, handleIdentifier, context, null));
		}

		public void deactivateContext(String handleIdentifier) {
			InteractionContext context;
			synchronized (this) {
				context = activeContext;
				if (context == null || !context.getHandleIdentifier().equals(handleIdentifier)) {
					return;
				}
				activeContext = null;
			}
			notify(new ContextChangeEvent(ContextChangeKind.DEACTIVATED, handleIdentifier, context, null));
		}

		public IInteractionElement getElement(String handleIdentifier) {
			IInteractionContext context = getActiveContext();
			return context == null || handleIdentifier == null ? null : context.get(handleIdentifier);
		}

		public IInteractionElement processInteractionEvent(InteractionEvent event) {
			InteractionContext context;
			boolean wasLandmark;
			IInteractionElement element;
			synchronized (this) {
				context = activeContext;
				if (context == null) {
					return null;
				}
				IInteractionElement before = context.get(event.getStructureHandle());
				wasLandmark = before != null && before.getInterest().isLandmark();
				element = context.parseEvent(event);
			}
			List<IInteractionElement> changed = Collections.singletonList(element);
			notify(new ContextChangeEvent(ContextChangeKind.INTEREST_CHANGED, context.getHandleIdentifier(), context, changed));
			boolean isLandmark = element.getInterest().isLandmark();
			if (isLandmark != wasLandmark) {
				notify(new ContextChangeEvent(isLandmark ? ContextChangeKind.LANDMARKS_ADDED : ContextChangeKind.LANDMARKS_REMOVED,
						context.getHandleIdentifier(), context, changed));
			}
			return element;
		}

		public void deleteElements(Collection<IInteractionElement> elements) {
			InteractionContext context;
			synchronized (this) {
				context = activeContext;
				if (context == null || elements.isEmpty()) {
					return;
				}
				for (IInteractionElement element : elements) {
					context.delete(element);
				}
			}
			notify(new ContextChangeEvent(ContextChangeKind.ELEMENTS_DELETED, context.getHandleIdentifier(), context,
					new ArrayList<IInteractionElement>(elements)));
		}

		public void addListener(AbstractContextListener listener) {
			listeners.add(listener);
		}

		public void removeListener(AbstractContextListener listener) {
			listeners.remove(listener);
		}

		private void notify(ContextChangeEvent event) {
			for (AbstractContextListener listener : listeners) {
				listener.contextChanged(event);
			}
		}
	}
}
