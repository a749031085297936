package com.velmetia.mapping;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.Edge;
import com.velmetia.diagrams.Node;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.logging.LogService;
import com.velmetia.obf.platform.Platform;
import com.velmetia.obf.util.Computation;
import com.velmetia.obf.util.DiagramMatcher;
import com.velmetia.obf.workspace.Workspace;
import com.velmetia.umllab.managers.ManagerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.workspace.EMFOperationCommand;

public class ElementMapper {

	protected final FeatureAccessModule featureAccess;

	/**
	 * Writes and most scans lock this map. Each adapter appears under two keys (see
	 * createMapping), so values() can list an adapter twice.
	 */
	private final Map<MappingKey, MappingAdapter> mappings = new LinkedHashMap<MappingKey, MappingAdapter>();
	/**
	 * Adapters whose commands still have to be applied; drained by flushPending.
	 */
	private final Queue<MappingAdapter> pendingQueue = new ConcurrentLinkedQueue<MappingAdapter>();
	private ManagerRegistry.ElementListener changeListener;
	/**
	 * Guarded by the instance lock; see flushPending.
	 */
	private boolean flushing;

	/**
	 * Scheduled key replacements not yet completed. While nonzero, a findMapping miss rescans for
	 * proxy keys.
	 */
	private int unresolvedCount = 0;
	/**
	 * Work deferred to revalidate, which runs before a transaction commits.
	 */
	private final List<Task> pendingTasks = new ArrayList<ElementMapper.Task>();

	public ElementMapper() {
		this.featureAccess = Platform.getInstance().getFeatureAccessModule();
	}

	public ElementMapper(final Diagram diagram) {
		this();
		setDiagram(diagram);
	}

	/**
	 * Sets the diagram of this manager. A diagram must be set before resolving
	 * is possible.
	 * 
	 * @param aDiagram
	 *            diagram
	 */
	public void setDiagram(final Diagram aDiagram) {
		// A mapper is bound to one diagram. A second call throws, since initialize would register
		// the listeners again.
		if (diagram != null) {
			throw new IllegalStateException();
		}
		diagram = aDiagram;
		initialize();
	}

	private void initialize() {
		final ManagerRegistry registry = (ManagerRegistry) Platform.getInstance().getManager();
		registry.getElementListeners().add(getChangeListener());
		resourceListener = new ResourceSetListenerImpl() {
			@Override
			public boolean isAggregatePrecommitListener() {
				return true;
			}

			@Override
			public boolean isPrecommitOnly() {
				return true;
			}

			// Runs once per root transaction, just before it commits. Pending tasks run inside a
			// recorded command, so their model changes become part of the same commit. With no
			// pending task no command is added; adapters waiting only in pendingQueue do not
			// trigger this.
			@Override
			public Command transactionAboutToCommit(final ResourceSetChangeEvent event)
					throws RollbackException {
				if (!pendingTasks.isEmpty()) {
					return new RecordingCommand(event.getEditingDomain(),
							"Revalidate Diagram") {
						@Override
						protected void doExecute() {
							revalidate();
						}
					};
				}
				return null;
			}
		};
		Workspace.getEditingDomain().addResourceSetListener(resourceListener);
	}

	/**
	 * Cached so that dispose removes the same listener instance that initialize registered.
	 */
	protected ManagerRegistry.ElementListener getChangeListener() {
		if (changeListener == null) {
			changeListener = createChangeListener();
		}
		return changeListener;
	}

	protected ManagerRegistry.ElementListener createChangeListener() {
		return new ManagerRegistry.ElementListener() {

			public Object map(final EObject item) {
				return ElementMapper.this.mapElement(item, ElementMapper.this.getDiagram());
			}

			public boolean handles(final Diagram diagram) {
				return DiagramMatcher.matches(diagram, ElementMapper.this.diagram);
			}
		};
	}

	/**
	 * ClassNotFoundException is rethrown unchecked.
	 */
	protected ClassHandler handlerFor(final Class<?> clazz) {
		try {
			return featureAccess.getClassHandlerForType(clazz);
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private ClassHandler handlerForName(final String clazz) {
		try {
			return featureAccess.getClassHandler(clazz);
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a mapping from one class to another
	 * 
	 * @param sourceClass
	 * @param targetClass
	 * @param requiresUniqueMapping
	 * @param fieldPairs
	 * @return
	 */
	public InstanceCreatingMapper addClassMapping(final Class<?> sourceClass,
			final Class<?> targetClass, final boolean requiresUniqueMapping,
			final String... fieldPairs) {

		final ClassHandler sourceHandler = handlerFor(sourceClass);
		final ClassHandler targetHandler = handlerFor(targetClass);
		return addMapping(requiresUniqueMapping, sourceHandler, targetHandler, fieldPairs);
	}

	/**
	 * Creates a mapping from one class to another
	 * 
	 * @param sourceClass
	 * @param targetClass
	 * @param requiresUniqueMapping
	 * @param fieldPairs
	 * @return
	 */
	public InstanceCreatingMapper addNamedMapping(final String sourceClass,
			final String targetClass, final boolean requiresUniqueMapping,
			final String... fieldPairs) {

		final ClassHandler sourceHandler = handlerForName(sourceClass);
		final ClassHandler targetHandler = handlerForName(targetClass);
		return addMapping(requiresUniqueMapping, sourceHandler, targetHandler, fieldPairs);
	}

	/**
	 * Only a unique mapping is registered as a handler here. Otherwise findHandler does not find
	 * the returned mapper until it is passed to addHandlerForClass or addHandlerForName. Field
	 * pairs are always added with requiresUnique false.
	 */
	protected InstanceCreatingMapper addMapping(final boolean requiresUniqueMapping,
			final ClassHandler sourceHandler, final ClassHandler targetHandler,
			final String... fieldPairs) {

		final InstanceCreatingMapper mapping = new InstanceCreatingMapper(sourceHandler,
				targetHandler);
		if (requiresUniqueMapping) {
			addHandler(sourceHandler, mapping);
		}
		addFieldPairs(mapping, false, fieldPairs);
		return mapping;
	}

	/**
	 * Associates a mapping with the specified class.
	 * 
	 * @param clazz
	 *            a source class
	 * @param handler
	 *            a mapping context handler
	 */
	public void addHandlerForClass(final Class<?> clazz, final MappingContext handler) {
		final ClassHandler sourceHandler = handlerFor(clazz);
		addHandler(sourceHandler, handler);
	}

	/**
	 * Associates a mapping with the specified class.
	 * 
	 * @param name
	 *            a source class name
	 * @param handler
	 *            a mapping context handler
	 */
	public void addHandlerForName(final String name, final MappingContext handler) {
		final ClassHandler sourceHandler = handlerForName(name);
		addHandler(sourceHandler, handler);
	}

	/**
	 * Contexts per class keep registration order and skip duplicates by equals. Each list starts
	 * at capacity 1 and is trimmed after each add.
	 */
	protected void addHandler(final ClassHandler sourceHandler, final MappingContext context) {
		ArrayList<MappingContext> handlerList = handlers.get(sourceHandler);
		if (handlerList == null) {
			handlerList = new ArrayList<MappingContext>(1);
			handlers.put(sourceHandler, handlerList);
		}
		if (!handlerList.contains(context)) {
			handlerList.add(context);
			handlerList.trimToSize();
		}
	}

	private void addFieldPairs(final MappingContext mapping,
			final boolean requiresUniqueTargetField, final String... fieldPairs) {
		// fieldPairs alternates source and target field names and must have even length; an odd
		// length ends in ArrayIndexOutOfBoundsException. Example: ("a", "b", "c", "d") binds a to
		// b and c to d.
		for (int i = 0; i < fieldPairs.length; i += 2) {
			addFieldPair(mapping, fieldPairs[i], fieldPairs[i + 1],
					requiresUniqueTargetField);
		}
	}

	protected void addFieldPair(final MappingContext mapping, final String name1,
			final String name2, final boolean requiresUnique) {
		addConvertedFieldPair(mapping, name1, name2, requiresUnique, null);
	}

	protected void addConvertedFieldPair(final MappingContext mapping,
			final String name1, final String name2, final boolean requiresUnique,
			final ValueConverter converter) {
		final Mapping binding = createBinding(mapping, name1, name2, requiresUnique,
				converter);
		mapping.getMappings().add(binding);
	}

	/**
	 * Creates a binding instance.
	 * 
	 * @param mapping
	 * @param name1
	 * @param name2
	 * @param requiresUniqueMapping
	 * @param converter
	 * @return
	 */
	public Mapping createBinding(final MappingContext mapping, final String name1,
			final String name2, final boolean requiresUniqueMapping,
			final ValueConverter converter) {
		// name1 is looked up on the element handler and name2 on the semantic handler. An unknown
		// name fails with an unchecked exception.
		try {
			final FieldHandler element1 = mapping.getElementHandler().getField(name1);
			final FieldHandler element2 = mapping.getSemanticHandler().getField(name2);
			return new FieldPairMapper(element1, element2, requiresUniqueMapping,
					converter);
		}
		catch (final NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	protected Map<ClassHandler, ArrayList<MappingContext>> handlers = new LinkedHashMap<ClassHandler, ArrayList<MappingContext>>();
	private Diagram diagram;
	private ResourceSetListenerImpl resourceListener;

	/**
	 * Returns the diagram.
	 * 
	 * @return the diagram
	 */
	public Diagram getDiagram() {
		// Requires setDiagram. A proxy diagram is resolved on access, and the resolved instance
		// replaces the field.
		final Diagram d = diagram;
		if (d.eIsProxy()) {
			diagram = (Diagram) Platform.resolveProxy(d);
			return diagram;
		}
		return d;
	}

	/**
	 * Maps an element into the diagram. A resulting {@link Edge} or
	 * {@link Node} is added to the diagram.
	 * 
	 * @param element
	 *            semantic element
	 * @param target
	 *            the mapping target
	 * @return the visual element
	 */
	public Object mapElement(final Object element, final Object target) {
		// findExisting returns the element itself when no context matches. refreshMapping then
		// receives null and does nothing, and the element is returned without being added below.
		Object item = findExisting(element, target);
		if (item != null) {
			refreshMapping(getMappingFor(element, target));
		}
		else {
			item = resolve(element, target, true);
		}
		if (item instanceof Edge) {
			getDiagram().getEdges().add((Edge) item);
		}
		else if (item instanceof Node) {
			getDiagram().getNodes().add((Node) item);
		}
		return item;
	}

	/**
	 * Maps an element through the platform's manager.
	 * 
	 * @param element
	 *            a model element (EObject)
	 * @return the visual
	 */
	@Deprecated
	public Object mapLegacyElement(final Object element) {
		return Platform.getInstance().getManager()
				.map((EObject) element, getDiagram());
	}

	/**
	 * Schedules a Runnable for execution at revalidation time. Revalidation
	 * runs when a transaction is about to commit.
	 * 
	 * @param runnable
	 *            the task to execute during revalidation time
	 */
	public void scheduleTask(final java.lang.Runnable runnable) {
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				runnable.run();
			}
		});
	}

	/**
	 * Schedules the removal of all mappings with the specified semantic element.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 */
	public void scheduleRefresh(final Object semanticElement) {
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				removeMappingsOf(semanticElement);
			}
		});
	}

	protected void removeMappingsOf(final Object semanticElement) {
		for (final MappingAdapter mapping : findMappings(semanticElement, false)) {
			removeMapping(mapping);
		}
	}

	private List<MappingAdapter> findMappings(final Object element, final boolean checkItem) {
		List<MappingAdapter> mappings = null;
		MappingAdapter current = null;
		synchronized (this.mappings) {
			for (final MappingAdapter mapping : this.mappings.values()) {
				if (mapping.getElement() == element
						|| (checkItem && mapping.getDiagramItem() == element)) {
					if (mappings == null) {
						mappings = new ArrayList<MappingAdapter>(4);
					}
					// createMapping stores both keys of an adapter back to back, so the same
					// adapter often appears twice in a row. Comparing with the previous hit skips
					// the list scan in that case.
					if (current != mapping && !mappings.contains(mapping))
						mappings.add(mapping);
					current = mapping;
				}
			}
		}
		return mappings != null ? mappings : Collections.<MappingAdapter> emptyList();
	}

	/**
	 * Schedules a mapping removal. The mapping is removed when the next
	 * revalidation runs.
	 * 
	 * @param visual
	 *            a visual
	 */
	public void scheduleDeletion(final DiagramElement visual) {
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				removeVisual(visual);
			}
		});
	}

	/**
	 * Removes the mapping of a visual.
	 * 
	 * @param visual
	 *            a visual to remove
	 */
	public void removeVisual(final DiagramElement visual) {
		// The key lookup can return another visual's mapping for the same element and container.
		// So the diagram item is compared by identity, and failing that every mapping is scanned.
		MappingAdapter mapping = getMappingFor(visual.getElement(),
				visual.eContainer());
		if (mapping == null || mapping.getDiagramItem() != visual) {
			mapping = null;
			synchronized (this.mappings) {
				// search for the visual sadly...
				for (final MappingAdapter a : mappings.values()) {
					if (a.getDiagramItem() == visual) {
						mapping = a;
						break;
					}
				}
			}
		}
		if (mapping != null) {
			removeMapping(mapping);
		}
	}

	/**
	 * Removes a mapping based on a semantic element and a mapping target.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 * @param target
	 *            a map target
	 */
	public void removeMappingFor(final Object semanticElement, final Object target) {
		
		final MappingAdapter mapping = getMappingFor(semanticElement,target);
		if (mapping != null) {
			removeMapping(mapping);
		}
	}

	/**
	 * Schedules a mapping removal.
	 * 
	 * @param adapter
	 *            the mapping adapter to remove
	 */
	public void scheduleMappingRemoval(final MappingAdapter adapter) {
		// removeMapping checks again when the task runs, since the mapping can be removed in
		// between.
		if (adapter.isRemoved())
			return;
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				removeMapping(adapter);
			}
		});
	}

	/**
	 * Removes a mapping, unregistering it from the List of mappings.
	 * 
	 * @param adapter
	 *            the mapping adapter to remove
	 */
	public void removeMapping(final MappingAdapter adapter) {
		if (isRemoved(adapter)) {
			return;
		}
		final DiagramElement visual = (DiagramElement) adapter.getDiagramItem();
		// A mapping without a diagram item is neither disposed nor removed from the table.
		if (visual != null) {
			// A visual with neither a resource nor a container is first added to the diagram's
			// resource contents. This happens only when the diagram itself has a resource.
			if (visual.eResource() == null && visual.eContainer() == null
					&& getDiagram().eResource() != null) {
				getDiagram().eResource().getContents().add(visual);
			}
			// The operation removes the keys before the visual is deleted.
			executeOperation(new RemoveMappingOperation(adapter));
			visual.delete();
		}
	}

	/**
	 * Returns true if the mapping adapter is removed.
	 * 
	 * @param adapter
	 *            the mapping adapter to check
	 * @return true if the mapping adapter is removed, otherwise false
	 */
	public boolean isRemoved(final MappingAdapter adapter) {
		return adapter.isRemoved();
	}

	/**
	 * Maps a semantic element to a visual using a mapping context.
	 * 
	 * @param context
	 *            the mapping context
	 * @param element
	 *            a semantic element
	 * @param visual
	 *            the visual
	 * @param target
	 *            the mapping target
	 */
	void createOrUpdate(final MappingContext context, final EObject element,
			final EObject visual, final EObject target) {
		// With no mapping and no context nothing happens. An unbound visual is bound to the
		// element. A visual bound to another element only logs a warning and is mapped anyway. The
		// operation also runs when a mapping exists, storing its keys again and queueing it.
		final MappingAdapter mapping = findMapping(createKey(target, element));
		if (mapping == null) {
			if (context == null) {
				return;
			}
			if (visual instanceof DiagramElement) {
				final DiagramElement diagramElement = (DiagramElement) visual;
				if (diagramElement.getElement() == null) {
					diagramElement.setElement(element);
				}
				else if (diagramElement.getElement() != element) {
					LogService.getInstance()
							.warn("Warning: Mapping element %s to visual %s already visualising element %s",
									new Object[] { element, visual,
											diagramElement.getElement() });
				}
			}
		}
		executeOperation(new CreateMappingOperation(context,
				element, visual, target));
	}

	private void executeOperation(final IUndoableOperation command) {
		Workspace.prepareCommand();
		new EMFOperationCommand(Workspace.getEditingDomain(), command).execute();
	}

	/**
	 * Arguments are (target, source), but the key is built as (source, target). Example:
	 * createKey(diagram, element) yields source element and target diagram, which is the same key
	 * getMappingFor(element, diagram) builds.
	 */
	static MappingKey createKey(final Object visual, final Object semantic) {
		return new MappingKey(semantic, visual);
	}

	/**
	 * The flushing flag makes this non-reentrant. Applying commands can reach resolve or
	 * refreshMapping, which call back here; those nested calls return at once, and the outer loop
	 * picks up whatever they queued. The flag is read and written under the instance lock.
	 */
	private void flushPending() {
		synchronized (this) {
			if (flushing)
				return;
			flushing = true;
		}
		boolean completed = false;
		try {
			while (!pendingQueue.isEmpty()) {
				final MappingAdapter adapter = pendingQueue.poll();
				applyCommands(adapter);
			}
			completed = true;
		}
		finally {
			// The queue is checked again once the flag is down. Otherwise adapters queued after
			// the loop's last isEmpty check, but before the flag was cleared, would wait for the
			// next flush.
			boolean requiresFlush = false;
			synchronized (this) {
				flushing = false;
				// flush again only if the queue was processed without failure
				requiresFlush = completed && !pendingQueue.isEmpty();
			}
			if (requiresFlush) {
				flushPending();
			}
		}
	}

	private void applyCommands(final MappingAdapter adapter) {
		for (final Mapping command : adapter.getMappings()) {
			command.apply(adapter);
		}
	}

	/**
	 * Resolves the visual to the specified semantic element in the diagram.
	 * Returns the element itself if no mapping context matches. Use
	 * {@link #setDiagram(Diagram)} to set the resolving Diagram.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 * @param target
	 *            the mapping target, the diagram if null
	 * @param createIfRequired
	 *            whether a missing visual is created
	 * @return the visual, the element itself or null
	 */
	public Object resolve(final Object semanticElement, final Object target,
			final boolean createIfRequired) {
		if (semanticElement == null)
			return null;
		final Object theTarget = target == null ? getDiagram() : target;

		final MappingAdapter am = getMappingFor(semanticElement, theTarget);
		if (am != null && !discardIfStale(am)) {
			return am.getDiagramItem();
		}

		// A stale mapping was removed by discardIfStale and falls through to a fresh lookup. A
		// matching context yields null when creation is not requested, so null means mappable but
		// not mapped. An element with no matching context is returned as is.
		final MappingContext context = findHandler(semanticElement, theTarget);
		if (context != null) {
			Object result = null;
			if (createIfRequired) {
				result = context.createChild(semanticElement, theTarget, this);
				flushPending();
			}
			return result;
		}
		return semanticElement;
	}

	/**
	 * Finds the visual that matches the semantic object and an optional
	 * DiagramElement type.
	 * 
	 * @param <T>
	 *            visual type
	 * 
	 * @param semantic
	 *            the semantic element
	 * @param type
	 *            the DiagramElement type
	 * @return the visual element
	 */
	@SuppressWarnings("unchecked")
	public <T extends DiagramElement> T findVisualOfType(final Object semantic,
			final Class<T> type) {
		if (semantic == null)
			return null;
		// findExisting may return the semantic element itself, so the result is type-checked
		// before it is returned.
		final Object result = findExisting(semantic, getDiagram());
		if (result != null
				&& ((type == null && result instanceof DiagramElement) || (type != null
						&& type.isInstance(result)))) {
			return type == null ? (T) result : type.cast(result);
		}
		// Falls back to any mapping of the element regardless of its target, taking the first in
		// insertion order.
		synchronized (mappings) {
			for (final MappingAdapter a : mappings.values()) {
				if (a.getElement() == semantic) {
					final EObject item = a.getDiagramItem();
					if (type == null && item instanceof DiagramElement) {
						return (T) item;
					}
					if (type != null && type.isInstance(item)) {
						return type.cast(item);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Finds a matching visual for the semantic element and the specified target.
	 * Returns null if no such visual has been found.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 * @param target
	 *            the mapping target, may be null
	 * @return
	 */
	public Object findExisting(final Object semanticElement, final Object target) {
		return resolve(semanticElement, target, false);
	}

	/**
	 * Returns all visuals matching the semantic element.
	 * 
	 * @param element
	 *            the semantic element
	 * @return all visuals, never null
	 */
	public Collection<Object> getVisuals(final Object element) {
		final Collection<Object> visuals = new ArrayList<Object>();
		synchronized (mappings) {
			for (final MappingAdapter a : mappings.values()) {
				if (a.getElement() == element) {
					final EObject item = a.getDiagramItem();
					if (!visuals.contains(item)) {
						visuals.add(item);
					}
				}
			}
			return visuals;
		}
	}

	/**
	 * Find the mapping context based on a handler matching the source element.
	 * This looks for the best matching mapping context (elements could match one
	 * or more handlers). Source sub class handlers are checked before super class
	 * handlers.
	 * 
	 * @param sourceElement
	 *            a source element to map
	 * @param target
	 *            the mapping target
	 * @return a mapping context or null
	 */
	protected MappingContext findHandler(final Object sourceElement, final Object target) {
		try {
			ClassHandler handler = featureAccess.getClassHandler(sourceElement);
			MappingContext context = findHandlerIn(sourceElement, target, handler);
			if (context == null) {
				// look up a matching super class handler
				final Queue<ClassHandler> handlers = new LinkedList<ClassHandler>();
				// Breadth-first: the element's own class was tried above, then each level of
				// superclasses in iterator order. The first context whose matches accepts
				// (element, target) wins; within one class, contexts are tried in registration
				// order. The search ends when a context is found or poll returns null. A
				// superclass reachable by two paths is queued and checked twice.
				do {
					for (final Iterator<ClassHandler> i = handler.iteratorOfSuperClasses(); i
							.hasNext();) {
						handlers.add(i.next());
					}
					handler = handlers.poll();
					if (handler != null) {
						context = findHandlerIn(sourceElement, target, handler);
					}
				} while (context == null && handler != null);
			}
			return context;
		}
		catch (final ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private MappingContext findHandlerIn(final Object sourceElement, final Object target,
			final ClassHandler handler) {
		final List<MappingContext> contexts = handlers.get(handler);
		if (contexts != null) {
			for (final MappingContext c : contexts) {
				if (c.matches(sourceElement, target)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Schedules a mapping update.
	 * 
	 * @param adapter
	 *            a mapping adapter
	 * @param newElement
	 *            a new element
	 * @param newItem
	 *            a new diagram item
	 */
	public synchronized void scheduleMappingUpdate(final MappingAdapter adapter,
			final EObject newElement, final EObject newItem) {
		MappingKey oldKey = createKey(newItem, newElement);
		unresolvedCount++;
		// Inserted at the front so the key replacement runs before every task scheduled earlier.
		// The counter tells findMapping that some keys may still hold proxies.
		pendingTasks.add(0, new Task() {
			@Override
			public void perform() {
				replaceMapping(oldKey, adapter);
			}
		});
	}

	/**
	 * Entries are copied first because replaceMapping removes and adds keys while the scan runs.
	 * The count is reset to zero after one scan, even if some keys still hold proxies.
	 */
	private void flushUnresolved() {
		if (unresolvedCount == 0)
			return;
		synchronized (this.mappings) {
			for (final Map.Entry<MappingKey, MappingAdapter> entry : new ArrayList<Map.Entry<MappingKey, MappingAdapter>>(
					this.mappings.entrySet())) {
				final MappingKey oldKey = entry.getKey();
				final Object element = oldKey.getSource();
				final Object item = oldKey.getTarget();
				if ((element instanceof EObject && ((EObject) element).eIsProxy())
						|| (item instanceof EObject && ((EObject) item)
								.eIsProxy())) {
					MappingAdapter adapter = entry.getValue();
					replaceMapping(oldKey, adapter);
				}
			}
			unresolvedCount = 0;
		}
	}

	/**
	 * Rekeys the adapter only when its element, its diagram item and, if set, its semantic element
	 * are all resolved. Otherwise the old key and the unresolved count stay as they are, so a
	 * later call can retry. On success the adapter is stored under (element, semantic element) and
	 * a refresh is scheduled.
	 */
	void replaceMapping(final MappingKey oldKey, final MappingAdapter adapter) {
		final EObject newElement = adapter.getElement();
		final EObject newSemanticElement = adapter.getSemanticElement();
		final EObject newItem = adapter.getDiagramItem();

		if (!newElement.eIsProxy() && !newItem.eIsProxy()
				&& (newSemanticElement == null || !newSemanticElement.eIsProxy())) {
			final MappingKey newKey = createKey(newSemanticElement, newElement);
			removeMappingKey(oldKey);
			storeMapping(newKey, adapter);
			scheduleMappingRefresh(adapter);
			unresolvedCount--;
		}
	}

	/**
	 * Schedules a relink for the specified source element.
	 * 
	 * @param source
	 *            a source object
	 */
	public void scheduleRelink(final Object source) {
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				relinkAll(source);
			}
		});
	}

	/**
	 * Relinks all mappings using the specified source element.
	 * 
	 * @param source
	 *            the source elements(s)
	 */
	public void relinkAll(final Object source) {
		// Matches mappings whose element or diagram item is the source. removeMappingsOf, by
		// contrast, matches the element only.
		for (final MappingAdapter adapter : findMappings(source, true)) {
			refreshMapping(adapter);
		}
	}

	/**
	 * Revalidates the mappings.
	 */
	public void revalidate() {
		// Tasks may schedule further tasks. Each pass takes a snapshot and clears the list first,
		// so tasks added during perform run in the next pass instead of disturbing the iteration.
		// The loop ends only after a pass that adds nothing.
		while (!pendingTasks.isEmpty()) {
			final List<Task> pending = new ArrayList<ElementMapper.Task>(pendingTasks);
			pendingTasks.clear();
			for (final Task l : pending) {
				l.perform();
			}
		}
		flushPending();
	}

	/**
	 * Returns true if the element mapper has no scheduled work.
	 * 
	 * @return true if the element mapper has no pending work
	 */
	public boolean isIdle() {
		return (pendingTasks == null || pendingTasks.isEmpty())
				&& (pendingQueue == null || pendingQueue.isEmpty());
	}

	/**
	 * Clears all scheduled operations without executing them.
	 */
	public synchronized void clearPending() {
		pendingTasks.clear();
		pendingQueue.clear();
	}

	/**
	 * Returns all visuals grouped by their semantic element.
	 * 
	 * @return the visuals of each semantic element
	 */
	public Map<Object, List<DiagramElement>> getVisualsByElement() {
		final Map<Object, List<DiagramElement>> map = new LinkedHashMap<Object, List<DiagramElement>>();
		synchronized (mappings) {
			for (final MappingAdapter a : mappings.values()) {
				final Object key = a.getElement();
				List<DiagramElement> visuals = map.get(key);
				if (visuals == null) {
					visuals = new ArrayList<DiagramElement>();
					map.put(key, visuals);
				}
				if (!visuals.contains(a.getDiagramItem())) {
					visuals.add((DiagramElement) a.getDiagramItem());
				}
			}
			return map;
		}
	}

	/**
	 * Returns the mapping associated with the specified key.
	 * 
	 * @param key
	 *            the mapping key
	 * @return the mapping adapter
	 */
	protected MappingAdapter lookupMapping(final MappingKey key) {
		return mappings.get(key);
	}

	/**
	 * Returns the mapping associated with the specified key.
	 * 
	 * @param key
	 *            the mapping key
	 * @return the mapping adapter
	 */
	protected MappingAdapter findMapping(final MappingKey key) {
		// Only a miss while replacements are outstanding triggers one rekeying scan and a second
		// lookup; a hit never does.
		MappingAdapter adapter = lookupMapping(key);
		if (adapter == null && unresolvedCount != 0) {
			// try to resolve unresolved mappings lazily
			flushUnresolved();
			adapter = mappings.get(key);
		}
		return adapter;
	}

	/**
	 * Returns the mapping of the DiagramElement. This is using the semantic
	 * element and the container of the visual as the target to find the
	 * mapping.
	 * 
	 * @param visual
	 *            a DiagramElement
	 * @return the mapping or null if no such item exists
	 */
	protected MappingAdapter findMappingOf(final DiagramElement visual) {
		final EObject target = visual.eContainer();
		return getMappingFor(visual.getElement(), target);
	}

	private void storeMapping(final MappingKey key, final MappingAdapter adapter) {
		synchronized (mappings) {
			mappings.put(key, adapter);
		}
	}

	private void removeMappingKey(final MappingKey key) {
		synchronized (mappings) {
			mappings.remove(key);
		}
	}

	/**
	 * Returns the mapping for the specified key.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 * @param target
	 *            the target or null if not set
	 * @return the mapping adapter or null if no such mapping exists
	 */
	protected MappingAdapter getMappingFor(final Object semanticElement, final Object target) {
		return findMapping(createKey(target,semanticElement));
	}

	/**
	 * Schedules a refresh of the mapping adapter.
	 * 
	 * @param adapter
	 *            the mapping adapter to refresh
	 */
	protected void scheduleMappingRefresh(final MappingAdapter adapter) {
		pendingTasks.add(new Task() {
			@Override
			public void perform() {
				refreshMapping(adapter);
			}
		});
	}

	/**
	 * Refreshes the mapping adapter by applying its commands again. If the
	 * mapping context no longer matches, the mapping is removed and the element
	 * is resolved anew.
	 * 
	 * @param adapter
	 *            the mapping adapter to refresh
	 */
	protected void refreshMapping(final MappingAdapter adapter) {
		if (adapter == null || isRemoved(adapter)) {
			return;
		}
		// A mapping whose context no longer matches is removed, and its element is resolved again
		// against the same target, creating a new visual. Otherwise its commands are reapplied and
		// queued adapters are flushed.
		if (discardIfStale(adapter)) {
			resolve(adapter.getElement(), adapter.getSemanticElement(), true);
		}
		else {
			applyCommands(adapter);
			flushPending();
		}
	}

	private boolean discardIfStale(final MappingAdapter adapter) {
		if (!adapter.getContext().matches(adapter.getElement(), adapter.getSemanticElement())) {
			// semantic mapping context changed, let's fix that
			removeMapping(adapter);
			return true;
		}
		return false;
	}

	/**
	 * Returns the Domain element of the visual if the visual is a DiagramElement
	 * object. This returns the reverted binding.
	 * 
	 * @param visual
	 *            a visual (DiagramElement)
	 * @return the semantic element object
	 */
	public Object getVisualFor(final Object visual) {
		// Returns the semantic element: directly from a DiagramElement, otherwise from the first
		// mapping whose diagram item is the given object.
		if (visual == null) {
			return null;
		}
		if (visual instanceof DiagramElement) {
			return ((DiagramElement) visual).getElement();
		}
		return findElementFor(visual);
	}

	private Object findElementFor(final Object visual) {
		synchronized (mappings) {
			for (final MappingAdapter mapping : mappings.values()) {
				if (mapping.getDiagramItem() == visual) {
					return mapping.getElement();
				}
			}
		}
		return null;
	}

	/**
	 * Maps two model elements to each other. The method first finds a mapping
	 * context and then schedules the creation of the mapping.
	 * 
	 * @param semanticElement
	 *            a semantic element
	 * @param semanticHandler
	 *            the mapping target
	 * @param visual
	 *            the diagram item
	 */
	public void mapElements(final EObject semanticElement, final EObject semanticHandler,
			final EObject visual) {
		final MappingContext context = findHandler(semanticElement, semanticHandler);
		createOrUpdate(context, semanticElement, visual, semanticHandler);
	}

	public Collection<IStatus> validateMappings() {
		// Keyed by adapter, so an adapter stored under two keys yields one status and one removal.
		// Removal waits until after the scan because removeMapping changes the map being iterated.
		final Map<MappingAdapter, IStatus> statuses = new LinkedHashMap<MappingAdapter, IStatus>();
		synchronized (mappings) {
			for (final MappingAdapter a : mappings.values()) {
				final DiagramElement item = (DiagramElement) a.getDiagramItem();
				if (item.eResource() == null) {
					statuses.put(
							a,
							new Status(
									Status.INFO,
									"com.velmetia.diagrams.mapping",
									"Removed visual " + item,
									new RuntimeException(
											"The visual element "
													+ item
													+ " is not contained in a resource. It was removed from the diagram.")));
				}
			}
		}
		for (final MappingAdapter a : statuses.keySet()) {
			removeMapping(a);
		}
		if (!statuses.isEmpty()) {
			return statuses.values();
		}
		return Collections.emptyList();
	}

	/**
	 * Disposes all mappings and removed all assigned adapters.
	 */
	public void dispose() {
		// Listeners go first so that no change event or precommit revalidation reaches the mapper
		// during teardown. The mappings are copied and the table cleared before any adapter is
		// released.
		final ManagerRegistry registry = (ManagerRegistry) Platform.getInstance().getManager();
		registry.getElementListeners().remove(getChangeListener());
		Workspace.getEditingDomain().removeResourceSetListener(resourceListener);
		Workspace.execute(new Runnable() {
			@Override
			public void run() {
				pendingQueue.clear();
				final ArrayList<MappingAdapter> copy;
				synchronized (mappings) {
					copy = new ArrayList<MappingAdapter>(mappings.values());
					mappings.clear();
				}
				for (final MappingAdapter a : copy) {
					a.release();
				}
				synchronized (copy) {
					for (final List<MappingContext> sm : handlers.values()) {
						for (final MappingContext mapping : sm) {
							mapping.dispose();
						}
					}
				}
				handlers.clear();
			}
		}, "Dispose Mapper");
	}

	private interface Task {
		public void perform();
	}

	/**
	 * Key of the mappings table. source is the mapped object (semantic element or visual) and
	 * target is the mapping target. The constructor takes (source, target), while createKey takes
	 * them the other way round. getKey returns the target and getValue the source, so equals and
	 * hashCode follow the Map.Entry contract: a key equals any Map.Entry holding the same pair.
	 */
	private final static class MappingKey implements Map.Entry<Object, Object> {

		final Object source;

		final Object target;

		MappingKey(final Object element, final Object item) {
			this.source = element;
			this.target = item;
		}

		/**
		 * Returns the source element. This may be also a proxy if it has not been
		 * resolved.
		 * 
		 * @return the source element
		 */
		public Object getSource() {
			return source;
		}

		/**
		 * Returns the target. This may be also a proxy if it has not been
		 * resolved.
		 * 
		 * @return the target
		 */
		public Object getTarget() {
			return target;
		}

		@Override
		public Object getKey() {
			return target;
		}

		@Override
		public Object getValue() {
			return source;
		}

		@Override
		public Object setValue(final Object arg0) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}
			if (obj instanceof Map.Entry) {
				final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) obj;
				final Object k1 = getKey();
				final Object k2 = entry.getKey();
				if ((k1 == null ? k2 == null : k1.equals(k2))) {
					final Object v1 = getValue();
					final Object v2 = entry.getValue();
					if ((v1 == null ? v2 == null : v1.equals(v2))) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			final Object k = getKey();
			final Object v = getValue();
			return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
		}

	}

	/**
	 * Removes both keys that createMapping stored. The adapter is also dropped from the queue so
	 * its commands are not applied after release. A mapping without a diagram item is left
	 * untouched.
	 */
	void disposeMapping(final MappingAdapter adapter) {
		final DiagramElement item = (DiagramElement) adapter.getDiagramItem();
		if (item == null)
			return;
		final EObject semanticElement = adapter.getSemanticElement();
		final EObject element = adapter.getElement();
		removeMappingKey(createKey(semanticElement, item));
		removeMappingKey(createKey(semanticElement, element));
		pendingQueue.remove(adapter);
		adapter.release();
	}

	/**
	 * Stores one adapter under two keys with the same target: (element, semanticElement) and
	 * (item, semanticElement). The mapping can then be found from either the semantic element or
	 * the visual. An adapter already stored under the first key is reused without calling the
	 * context again. Either way both keys are stored and the adapter is queued, so its commands
	 * run on the next flushPending.
	 */
	void createMapping(final EObject element, final EObject semanticElement,
			final EObject item, final MappingContext mappingContext) {
		final MappingKey visualKey = createKey(semanticElement, element);
		final MappingKey elementKey = createKey(semanticElement, item);
		MappingAdapter mapping = findMapping(visualKey);
		if (mapping == null) {
			if (mappingContext == null) {
				return;
			}
			mapping = new MappingAdapter(this, element, item, semanticElement,
					mappingContext);
			mappingContext.apply(mapping, semanticElement, this);
		}
		storeMapping(visualKey, mapping);
		storeMapping(elementKey, mapping);
		pendingQueue.add(mapping);
	}

	private class RemoveMappingOperation extends AbstractOperation {
		private MappingAdapter mapping;

		public RemoveMappingOperation(final MappingAdapter mapping) {
			super("Remove Mapping");
			this.mapping = mapping;
		}

		public IStatus execute(final IProgressMonitor monitor,
				final IAdaptable info) throws ExecutionException {
			if (mapping.isRemoved()) {
				return Status.OK_STATUS;
			}
			disposeMapping(mapping);
			return Status.OK_STATUS;
		}

		public IStatus redo(final IProgressMonitor monitor, final IAdaptable info)
				throws ExecutionException {
			disposeMapping(mapping);
			return Status.OK_STATUS;
		}

		private MappingAdapter findCurrentMapping() {
			return getMappingFor(mapping.getElement(), mapping.getSemanticElement());
		}

		private MappingAdapter findMappingByKey() {
			return lookupMapping(ElementMapper.createKey(
					mapping.getRawSemanticElement(), mapping.getRawElement()));
		}

		/**
		 * The raw lookup by key skips the lazy rekeying in findMapping. Identical raw items allow
		 * redo, and differing items that are both resolved rule it out. Otherwise (no mapping
		 * under the raw key, or a proxy involved) the resolving lookup in Workspace.evaluate
		 * decides. An interrupt counts as not redoable.
		 */
		public boolean canRedo() {
			final MappingAdapter current = findMappingByKey();
			if (current != null) {
				final EObject item = mapping.getRawDiagramItem();
				if (current.getRawDiagramItem() == item) {
					return true;
				}
				// if the current mapping is not the same and both items
				// are resolved, cancel
				if (!item.eIsProxy() && !current.getRawDiagramItem().eIsProxy()) {
					return false;
				}
			}
			try {
				return (Boolean) Workspace.evaluate(new Computation<Boolean>() {
					public Boolean compute() {
						final MappingAdapter mapping = current == null ? findCurrentMapping()
								: current;
						if (mapping != null
								&& mapping.getDiagramItem() == RemoveMappingOperation.this.mapping
										.getDiagramItem()) {
							return true;
						}
						return false;
					}

					public Object calculate() {
						return compute();
					}
				});
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		/**
		 * Recreates the mapping from the adapter's element, target, item and context.
		 * createMapping builds a new adapter unless one is again stored under the element key.
		 */
		public IStatus undo(final IProgressMonitor monitor, final IAdaptable info)
				throws ExecutionException {
			createMapping(mapping.getElement(), mapping.getSemanticElement(),
					mapping.getDiagramItem(), mapping.getContext());
			final MappingAdapter current = findCurrentMapping();
			if (current != null) {
				mapping = current;
			}
			return Status.OK_STATUS;
		}
	}

	private class CreateMappingOperation extends AbstractOperation {
		private EObject element;
		private EObject context;
		private EObject owner;
		private MappingContext handler;
		private MappingAdapter undoneMapping;

		/**
		 * createOrUpdate passes (context, semantic element, visual, target). So owner holds the
		 * semantic element, element the visual and context the target.
		 */
		public CreateMappingOperation(final MappingContext handler,
				final EObject owner, final EObject element, final EObject context) {
			super("Create Mapping");
			this.handler = handler;
			this.owner = owner;
			this.context = context;
			this.element = element;
		}

		public IStatus execute(final IProgressMonitor monitor,
				final IAdaptable info) throws ExecutionException {
			createMapping(owner, context, element, handler);
			return Status.OK_STATUS;
		}

		public IStatus redo(final IProgressMonitor monitor, final IAdaptable info)
				throws ExecutionException {
			// Cleared so that redo becomes available again only after the next undo.
			this.undoneMapping = null;
			return execute(monitor, info);
		}

		private MappingAdapter findMappingByKey() {
			return lookupMapping(ElementMapper.createKey(context, owner));
		}

		private MappingAdapter findCurrentMapping() {
			return getMappingFor(owner, context);
		}

		/**
		 * Same test as RemoveMappingOperation.canRedo, comparing against the visual this operation
		 * mapped.
		 */
		public boolean canUndo() {
			final MappingAdapter current = findMappingByKey();
			if (current != null) {
				if (current.getRawDiagramItem() == element) {
					return true;
				}
				// if the current mapping is not the same and both items
				// are resolved, cancel
				if (!element.eIsProxy() && !current.getRawDiagramItem().eIsProxy()) {
					return false;
				}
			}
			try {
				return (Boolean) Workspace.evaluate(new Computation<Boolean>() {
					public Boolean compute() {
						final MappingAdapter mapping = current == null ? findCurrentMapping()
								: current;
						if (mapping != null && mapping.getDiagramItem() == element) {
							return true;
						}
						return false;
					}

					public Object calculate() {
						return compute();
					}
				});
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		/**
		 * Redo is offered only after undo found and disposed a mapping.
		 */
		public boolean canRedo() {
			if (undoneMapping != null) {
				return true;
			}
			return false;
		}

		public IStatus undo(final IProgressMonitor monitor, final IAdaptable info)
				throws ExecutionException {
			undoneMapping = findCurrentMapping();
			if (undoneMapping != null) {
				disposeMapping(undoneMapping);
			}
			return Status.OK_STATUS;
		}
	}

}
