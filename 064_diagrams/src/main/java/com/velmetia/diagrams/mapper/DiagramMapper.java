/*
 * Keeps a two-way index between model elements and the diagram visuals that show them, and keeps
 * each visual's fields in step with its element. Handlers are registered per class handler, and
 * mapElement picks one by walking the element's class and then its superclasses breadth first.
 * registerMapping stores each adapter under an (element, container) key and a (visual, container)
 * key, then puts it on pendingQueue, where processQueue applies its field bindings. Removals,
 * updates, refreshes and key re-indexing are queued as tasks that process() runs in rounds, either
 * when called directly or from a pre-commit listener while tasks wait. Mappings are created and
 * removed through undoable operations on the default editing domain, so those paths need a write
 * transaction; setDiagram must be called once before use, and dispose() undoes the setup.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.util.Calculation;
import com.velmetia.obf.util.DiagramUtils;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelManager.ModelHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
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

/**
 * Maps model elements to the visuals of a diagram.
 * Two entries exist for each mapping. One with the key as the element and the other with the visual itself, both
 * relative to the containing diagram element. This allows the pair to always be found.
 * 
 * Queued work is processed before each transaction commits or when {@link #process()} is called.
 */
public class DiagramMapper implements com.velmetia.obf.engine.MappingContext {

	/**
	 * Supplies the class handlers that key handlersByClass and describe element and visual fields;
	 * it is taken from the plugin singleton in the constructor.
	 */
	protected final com.velmetia.features.FeatureAccessModule featureAccessModule;
	
	/*
	 * Maps element/container pairs and visual/container pairs -> VisualElementAdapter.
	 * Access to the map is synchronized on the map itself.
	 */
	private final Map<MappingKey, VisualElementAdapter> mappings = new LinkedHashMap<MappingKey, VisualElementAdapter>();	
	
	//Adapters whose field mappings still need to be applied.
	private final Queue<VisualElementAdapter> pendingQueue = new ConcurrentLinkedQueue<VisualElementAdapter>();

	/**
	 * Model handler that initialize registers with the ModelManager and dispose removes;
	 * getListener creates it once, so both calls see the same instance.
	 */
	private ModelHandler listener;
	/**
	 * Set while processQueue drains pendingQueue, so nested calls return at once; it is read and
	 * written only while synchronized on this.
	 */
	private boolean processing;

	//Number of mappings queued for re-indexing once their proxies are resolved.
	private int pendingCount = 0;

	/*
	 * Work queued on this mapper which is processed before the next transaction commits or on process().
	 */
	private final List<MappingTask> tasks = new ArrayList<MappingTask>(); 	





	/**
	 * The constructor for the DiagramMapper. 
	 */
	public DiagramMapper() {
		super();

		this.featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
	}

	
	/**
	 * A diagram mapper which maps elements and visuals to common diagram ancestor.
	 * @param rootDiagram
	 */
	public DiagramMapper(DiagramGraph rootDiagram) {
		this();
		setDiagram(rootDiagram);
	}
	
	
	/**
	 * Sets the root diagram of this mapper. May only be called once.
	 * @param rootDiagram
	 */
	public void setDiagram(DiagramGraph rootDiagram) {
		// A second call fails even with the same diagram, since initialize would register a second
		// model handler and a second pre-commit listener.
		if(diagram != null) throw new IllegalStateException(  );
		this.diagram = rootDiagram;		
		initialize();
	}
	
	
	private void initialize() {
		//Add a listener so that mappings are created for elements added to the diagram
		ModelManager manager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();
		manager.getModelHandlers().add(  getListener()  );
		
		//Process all queued tasks before a transaction commits.
		resourceListener = new ResourceSetListenerImpl() {
			// An aggregate pre-commit listener gets the changes of the whole transaction in one
			// call at the root commit, not one call per nested commit.
			public boolean isAggregatePrecommitListener() { return true; }
			public boolean isPrecommitOnly() { return true; }

			// When tasks are waiting, it returns a recording command whose doExecute runs
			// process() inside the committing transaction; returning null adds no work. Adapters
			// waiting only on pendingQueue do not trigger it.
			public Command transactionAboutToCommit(ResourceSetChangeEvent event)	throws RollbackException {
				if (!tasks.isEmpty()) {
					return new RecordingCommand(event.getEditingDomain(),
							"Revalidate Diagram") {
						protected void doExecute() {
							process();
						}
					};
				}
				return null;
			}
			
			};
		TransactionUtils.getEditingDomain().addResourceSetListener(resourceListener);
	}
	
	
	//Lazily created listener
	protected ModelHandler getListener() {
		if(listener == null) {
			listener = createListener();
		}
		return listener;
	}
	
	protected ModelHandler createListener() {
		return new ModelHandler(){
			
			//When an element is added, attempt to map visuals to the added element.
			public Object convert( EObject elem ) {				
				// Maps the added element into the root diagram, creating a visual when a handler
				// accepts the element and adding the result to the diagram's nodes or edges.
				return getOrCreateElement( elem, getDiagram() );	
			}

			//Ensure the diagram is the one being used by this instance.  
			public boolean handles( DiagramGraph diagram ) {
				return DiagramUtils.isSameDiagram(diagram, DiagramMapper.this.diagram);			
			}
		};
	}
	

	protected ClassHandler classHandlerFor(Class<?> instanceClass) {
		try {
			return featureAccessModule.getClassHandlerForType(instanceClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	private ClassHandler classHandlerNamed(String className) {
		try {
			return featureAccessModule.getClassHandler(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public NewInstanceMapper addClassMapping(Class<?> elemClass, Class<?> visualClass, boolean linkTargets, String...pairs) {
		return addMapping(linkTargets, classHandlerFor(elemClass), classHandlerFor(visualClass), pairs);		
	}

	public NewInstanceMapper addNamedMapping(String element, String Visual, boolean linkTargets, String...pairs) {
		return addMapping(linkTargets, classHandlerNamed(element), classHandlerNamed(Visual), pairs);
	}


	/**
	 * With linkTargets false, the mapper gets its field bindings but is not registered here, so
	 * findHandler does not reach it unless it is registered separately.
	 */
	protected NewInstanceMapper addMapping(boolean linkTargets, ClassHandler elemHandler, ClassHandler visualHandler, String...pairs) {
		NewInstanceMapper mapper = new NewInstanceMapper(elemHandler, visualHandler);
		if(linkTargets) {			
			registerHandler(elemHandler, mapper);
		}
		// Bindings are created with model false; a field name missing from either class throws
		// from createBinding.
		addFieldPairs(mapper, false, pairs);		
		return mapper;
	}



	
	public void addHandler(Class<?> elemClass, MappingContext handler) {
		registerHandler(classHandlerFor(elemClass), handler);
	}
	
	public void addNamedHandler(String className, MappingContext handler) {
		registerHandler(classHandlerNamed(className), handler);
	}
	
	/**
	 * Handlers are kept per class handler in registration order, and findHandlerFor returns the
	 * first compatible one, so earlier registrations take precedence.
	 */
	protected void registerHandler(ClassHandler classHandler, MappingContext handler) {
		ArrayList<MappingContext> handlers = handlersByClass.get(classHandler);
		if(handlers == null) {
			handlers = new ArrayList<MappingContext>(1);
			handlersByClass.put(classHandler, handlers);
		}
		
		// Duplicates by equals are ignored; the list starts at capacity one, and trimToSize keeps
		// it no larger than its content.
		if(!handlers.contains( handler  )) {
			handlers.add( handler );
			handlers.trimToSize();
		}
	}
	
	
	//Pairs are given as element field followed by visual field.
	private void addFieldPairs(MappingContext handler, boolean model,	String... pairs) {
		// Needs an even count: for pairs name, label, size, width this binds name to label and
		// size to width, while an odd count makes pairs[i+1] throw ArrayIndexOutOfBoundsException.
		for(int i = 0; i < pairs.length; i += 2) {
			addFieldPair(handler, pairs[i], pairs[i+1], model);
		}
	}
	
	protected void addFieldPair(MappingContext handler, String elemField, String visualField, boolean model) {
		addFieldPairWithCondition(handler, elemField, visualField, model, null);
	}
	
	protected void addFieldPairWithCondition(MappingContext handler, String elemField, String visualField, boolean model, ValueConverter valueConverter) {
		Handler mapping = createBinding(handler, elemField, visualField, model, valueConverter);	
		handler.getFieldMappings().add( mapping );
	} 
	
	
	/**
	 * Looks up elemField on the handler's element class and visualField on its target class and
	 * wraps the two in an AttributeMapper; a missing field becomes an unchecked exception.
	 */
	public Handler createBinding(MappingContext handler, String elemField, String visualField, boolean model, ValueConverter valueConverter) {
			try {
				FieldHandler popField = handler.getElementHandler().getField(elemField);
				FieldHandler pushField = handler.getTargetHandler().getField(visualField);										
								
				return new  AttributeMapper( popField, pushField, model, valueConverter);
			} catch( NoSuchFieldException ex) {
				throw new  RuntimeException(ex);
			}
	}	
	
	
	/**
	 * Maps each class handler to the handlers registered for it, in registration order;
	 * registerHandler fills it and dispose clears it.
	 */
	protected Map<ClassHandler, ArrayList<MappingContext>> handlersByClass = new LinkedHashMap<ClassHandler, ArrayList<MappingContext>>();
	
	private DiagramGraph diagram;
	private ResourceSetListenerImpl resourceListener;
	
	/**
	 * Returns the root diagram for mapping, resolving it if it is a proxy.
	 * @return
	 */
	public DiagramGraph getDiagram() {		
		DiagramGraph diagram = this.diagram;	
		// The resolved diagram is written back, so later calls skip resolution.
		if(diagram.eIsProxy()) {
			diagram = UmlLabPlugin.resolve(diagram);
			this.diagram = diagram;
		}			
		return diagram;
	}

	/**
	 * Returns the mapped visual, refreshing an existing mapping or creating a new one,
	 * and adds the visual to the diagram.
	 */
	public Object getOrCreateElement(Object elem, Object diagram) {

		// findExisting never creates a visual. For an element without a handler it returns the
		// element itself, so visual is non-null in that case too.
		Object visual = findExisting(elem, diagram); 

		if(visual != null ) {
			// For an existing mapping, this re-applies the fields, or remaps the element if its
			// handler no longer accepts it; in the no-handler case no entry exists and
			// refreshEntry gets null and does nothing.
			refreshEntry(findEntryByElement(elem, diagram));
			
		} else {
			// With no mapping yet, a handler creates the visual, and pending fields are applied
			// before mapElement returns.
			visual = mapElement(elem, diagram, true);						
		}

		//Add the visual to the nodes or edges of the diagram.
		if(visual instanceof DiagramNode) {
			// The visual always goes into the root diagram, whatever container was passed in; a
			// result that is neither a node nor an edge, such as an element returned for want of a
			// handler, is not added.
			getDiagram().getNodes().add((DiagramNode) visual);
		} else if(visual instanceof EdgeElement) {
			getDiagram().getEdges().add((EdgeElement) visual);
		}
							
		return visual;
	}
	
	
	@Deprecated
	public Object mapObject(Object rootObj) {
		return UmlLabPlugin.getInstance().getManagerService().convert( (EObject) rootObj, getDiagram() );
	}

	
	
	/**
	 * Queued tasks run on the next process(), whether it is called directly or from the pre-commit
	 * listener.
	 */
	public void queueRunnable(final Runnable r) {
		tasks.add(new MappingTask() {
			public void perform() {
				r.run();
			}
		});
	}
	
	
	public void queueRemoval(final Object elem) {
		tasks.add(new MappingTask() {
			public void perform() {
				remove(elem);
			}
		});
	}

	/**
	 * Matches only the element side of each entry, so passing a visual here removes nothing.
	 */
	protected void remove(Object elem) {
		for(VisualElementAdapter entry : findEntries( elem, false )) {
			removeEntry( entry );
		}
	}
	
	/**
	 * Returns the distinct adapters whose element is obj, plus, with doVisual, those whose visual
	 * is obj. Each adapter sits under two keys: prev skips the second hit when the keys are
	 * adjacent, and contains catches the rest. For example, adapter A stored as (e,d) then (v,d)
	 * is returned once.
	 */
	private List<VisualElementAdapter> findEntries(Object obj, boolean doVisual) {
		List<VisualElementAdapter> list = null;
		VisualElementAdapter prev = null;
		
		synchronized (mappings) {
			for(VisualElementAdapter entry : mappings.values()) {
				if(entry.getElement() == obj ||  (doVisual && entry.getDiagramItem() == obj )) {

					if(list == null) {
						list = new ArrayList<VisualElementAdapter>(4);
					}
					if(prev != entry ) {
						if(! list.contains( entry ) )
							list.add(entry);
					}
					prev = entry;
				}
			}
		}
		
		return list != null ? list : Collections.emptyList();		
	}
	
	
	public void queueVisualRemoval(final DiagramObject obj) {
		tasks.add(new MappingTask() {
			public void perform() {
				removeVisual(obj);
			}
		});
	}

	public void removeVisual(DiagramObject visual) {
		// Fast path: the entry stored under the visual's model element and its eContainer,
		// accepted only if it holds this exact visual.
		VisualElementAdapter entry = findEntryByElement( visual.getModelElement(), visual.eContainer() );
		if(entry != null && entry.getDiagramItem() == visual) {
			//do nothing			
		} else {
			//Search all mappings for an exact match of the visual
			entry = null;
			// Otherwise a linear scan by identity; a visual with no mapping is left untouched.
			synchronized (mappings) {
				for(VisualElementAdapter entry1 : mappings.values()) {
					if(entry1.getDiagramItem() == visual) {
						entry = entry1;
						break;
					}
				}
			}
		}
		
		if(entry != null) removeEntry(  entry  );
	}
	
	
	public void removeMapping(Object elem, Object diagram) {
		VisualElementAdapter entry = findEntryByElement(elem, diagram);
		if(entry != null) {
			removeEntry(  entry  );
		}		
	}
	
	
	public void queueEntryRemoval(final VisualElementAdapter entry) {
		// An adapter that is already removed queues nothing, and removeEntry checks again when the
		// task runs.
		if(entry.isRemoved()) return;
		
		tasks.add(new MappingTask() {
			public void perform() {				
				removeEntry(entry);
			}
		});
	}

	
	public void removeEntry(VisualElementAdapter entry) {
		if(isEntryRemoved(entry)) return;				
		
		// The cast means the visual of every mapping removed here must be a DiagramObject.
		DiagramObject obj = (DiagramObject) entry.getDiagramItem();
		if(obj == null) return;
		
		// A visual with neither a resource nor a container is first added to the root diagram's
		// resource contents, when that resource exists, before the operation and removeYou run.
		if(obj.eResource() == null && obj.eContainer() == null && getDiagram().eResource() != null) {					
			getDiagram().eResource().getContents().add( obj );
		}								
			
		// Drops both keys of the adapter; executeOperation first asserts that the default domain
		// is writable.
		executeOperation( new RemoveMappingOperation(entry)  );
		
		obj.removeYou();		
	}
	
	
	public boolean isEntryRemoved(VisualElementAdapter entry) {
		return entry.isRemoved();
	}
	
	
	void createMapping(MappingContext handler, EObject elem, EObject visual, EObject diag) {			
		
		// If an entry already exists for the element in this container, the handler and
		// model-element checks are skipped, and registerMapping then also keys the new visual to
		// that entry.
		VisualElementAdapter entry = findEntry( newKey(diag, elem)  );
		
		//Without an existing mapping a handler is required.
		if(entry == null) {
			if(handler == null) return;
			
			if(visual instanceof DiagramObject) {
				DiagramObject obj = (DiagramObject) visual;
				if(obj.getModelElement() == null ) {
					obj.setModelElement( elem );
				} else if(obj.getModelElement() != elem) {
					// Only logged: the mapping goes ahead even though the visual already names
					// another element.
					UmlLabLogger.getInstance().info("Warning: Mapping element %s to visual %s already visualising element %s", new Object[] { elem, visual, obj.getModelElement() } );
				}
			}
		}
		
		executeOperation( new CreateMappingOperation(handler, elem, visual, diag)  );
	}

	/**
	 * Wraps the operation in an EMFOperationCommand on the default editing domain and executes it
	 * at once, so it is recorded for undo there.
	 */
	private void executeOperation(IUndoableOperation op) {
		TransactionUtils.assertWritableDefault();
		new EMFOperationCommand(TransactionUtils.getEditingDomain(), op).execute();
	}
	
	/**
	 * Takes the container first, while MappingKey takes the element first; all key building in
	 * this class goes through here, so keys stay consistent.
	 */
	static MappingKey newKey(Object diag, Object elem) {
		return new MappingKey(elem, diag);
	}


	
	/**
	 * Re-entrant calls, such as mapElement or refreshEntry running inside applyFields, return at
	 * once, and the outer loop picks up the adapters they queued.
	 */
	private void processQueue() {		
		
		boolean rePump = false;
		synchronized (this) {		
			if(processing) return;
			processing = true; 
		}		
		try {
			
			for(;;) {                                  			
				if(pendingQueue.isEmpty()) break;

				VisualElementAdapter entry = pendingQueue.poll();            			
				applyFields(entry);
			}
			
			// Reached only without an exception; after a failure, the flag is reset but the queue
			// is not drained again.
			rePump = true;
		} finally {		
			//Reset the state even in case of an exception.  
			synchronized (this) {
				processing = false;
				// Adapters added after the loop's last isEmpty check, for instance by another
				// thread, cause one more pass; an empty queue ends the recursion.
				if(pendingQueue.isEmpty()) rePump = false;
			}		

			//If entries were added to the queue while it was being processed, process it again.
			if(rePump) processQueue();
			
		}
	}

	private void applyFields(VisualElementAdapter entry)  {
		
		for(Handler mapping : entry.getFields()) {
			mapping.apply( entry );
		}
		
	}

	
	/**
	 * Returns the mapped visual for elem in diag_ (the root diagram when null). When no handler
	 * accepts elem it returns the element itself, and when a handler exists but doCreate is false
	 * it returns null.
	 */
	public Object mapElement(final Object elem, final Object diag_, boolean doCreate) {		
		if(elem == null) return null;
		final Object diag = diag_ == null ? getDiagram() : diag_;
		
		Object visual; 
		VisualElementAdapter entry = findEntryByElement(elem, diag);
		// isStale removes an entry whose handler no longer accepts the element, even on the
		// doCreate false path used by findExisting; the element is then treated as unmapped.
		if(entry == null || isStale(entry)) {
			//Without a handler the element itself is returned.
			            
			MappingContext handler = findHandler(elem, diag);
			
			if(handler != null ) {
				if(doCreate) {
					visual = handler.create(elem, diag, this);
					// Applies the field bindings of adapters registered during create before the
					// visual is returned.
					processQueue();
				} else {
					visual = null;
				}
			} else {
				visual = elem;
			}
			
		} else {
			visual = entry.getDiagramItem();
			
		}		
		return visual;
		
	}			
	
	
	/**
	 * This method attempts to resolve the possible mapping of Element -> DiagramObject with
	 * the latter being an instance of the diagramItemClazz parameter.
	 * If no such match can be found it'll return null.
	 * 
	 * This method should *not be confused with 'findExisting' which doesn't
	 * require a visual class to match
	 * 
	 * @param <T>
	 * @param element
	 * @param diagramItemClazz
	 * @return
	 */
	public <T extends DiagramObject> T findVisual( final Object elem, final Class<T> diagramItemClazz ) {
		
		if(elem == null) return null;
		
		/**
		 * Attempt to find the diagram item matching the java class
		 */
		{
			Object diag = getDiagram();
			Object visualWithMatchingClass = null;
			
			// Looks only in the root diagram. Because findExisting returns an element without a
			// handler as itself, such an element that is an instance of the class comes back as
			// its own visual.
			Object resolvedVisualByElement = this.findExisting(elem, diag);
			// Fast path through the element's own mapping; a null class accepts any DiagramObject.
			if(resolvedVisualByElement != null 
					&& (  ( diagramItemClazz == null && resolvedVisualByElement instanceof DiagramObject ) || ( diagramItemClazz != null && diagramItemClazz.isInstance(resolvedVisualByElement) )  )) {
				//fast check : is this mapped as an visual of diagramItemClazz?
				visualWithMatchingClass = resolvedVisualByElement;  
			}  
			if ( visualWithMatchingClass != null){
				if ( diagramItemClazz == null){
					@SuppressWarnings("unchecked")		
					T diagramItem = (T) visualWithMatchingClass;
					return diagramItem;
				} else{ 
					if ( diagramItemClazz.isInstance(visualWithMatchingClass) ){
						@SuppressWarnings("unchecked")		
						T diagramItem = diagramItemClazz.cast(visualWithMatchingClass);
						return diagramItem;
					}
				}
			}
		}
		
		// Slow path: the first entry in insertion order for this element, in any container, whose
		// visual fits the class, or any DiagramObject when the class is null.
		Object diagramItem = null;	
		synchronized (mappings) {
			for( VisualElementAdapter entry: mappings.values()) {
				if( entry.getElement() == elem) {
					Object obj = entry.getDiagramItem();
					if( diagramItemClazz == null && obj instanceof DiagramObject){
						diagramItem = obj;
						break;
					}
					if(diagramItemClazz != null && diagramItemClazz.isInstance(obj) ) {
						diagramItem = diagramItemClazz.cast(obj); 
						break;
					}
				}
			}		
		}
		
		@SuppressWarnings("unchecked")
		T diagramItemCast = (T) diagramItem;		
		return diagramItemCast;		
	}
	
	
	
	
	//DOES NOT create, if one does not already exist, null is returned
	public Object findExisting(final Object elem, final Object diag) {		
		// Returns null only when a handler exists but no mapping does, and may remove a stale
		// mapping on the way.
		return mapElement(elem, diag, false);					
	}	
	
	
	
	/**
	 * Collects the visuals of every entry for the element across all containers, each once,
	 * although each adapter is stored twice.
	 */
	public Collection<Object> getVisualsFor(Object element) {
		Collection<Object> results = new ArrayList<Object>();		
		
		synchronized (mappings) {
			for(VisualElementAdapter entry : mappings.values()) {
				if(entry.getElement() == element) {
					EObject obj = entry.getDiagramItem();
					if(!results.contains(obj)) results.add(obj);
				}
			}			
		}
		return results;
	}	
	
	

	/**
	 * Example: for class C with superclasses A then B, where A has superclass R, the order is C,
	 * A, B, R. No visited set is kept, so a class reached by two paths is checked twice; the
	 * result is null when no class yields a compatible handler.
	 */
	protected MappingContext findHandler(Object elem, Object diag) {
				
		//Searches the class of the element first, then its super classes breadth first.
		try {
			
			ClassHandler startClass, currentClass;		
			
			startClass = featureAccessModule.getClassHandler(elem);
			currentClass = startClass;
			
			MappingContext handler = findHandlerFor(elem, diag, currentClass); //check if the handler exists											
			if(handler != null) return handler;
	
			Queue<ClassHandler> queue = new LinkedList<ClassHandler>();
			do {						
				//add the super class entries to the queue			
				for(Iterator<ClassHandler> it = currentClass.iteratorOfSuperClasses(); it.hasNext(); ) {
					queue.add((it.next()));
				}
				
				// Polling an empty queue gives null, which ends the loop after the last
				// superclass.
				currentClass = queue.poll();
				if(currentClass != null) {
					handler = findHandlerFor(elem, diag, currentClass);
				}
				
			} while(handler == null && currentClass != null);
			
			return handler;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private MappingContext findHandlerFor(Object element, Object diagram, ClassHandler classHandler) {
		ArrayList<MappingContext> list = handlersByClass.get(classHandler);		
		if(list != null) {
			for(MappingContext handler : list) {
				// The first handler whose isCompatible accepts this element and container wins.
				if(handler.isCompatible(element, diagram)) return handler;
			}
		}
		
		return null;		
	}

	
	
	/**
	 * Schedules re-keying of an adapter whose key may hold proxies. The task goes to the front of
	 * tasks, and pendingCount tells findEntry that a lookup miss may come from a stale key.
	 */
	public synchronized void queueCreate(final VisualElementAdapter entry, final EObject elem, final EObject diag) {
		final MappingKey key = newKey(diag, elem);		

		pendingCount++;		
		tasks.add(0, new MappingTask() {
			public void perform() {
				reindexEntry(key, entry);
			}
		});
	}

	
	private void flushProxies() {
		if(pendingCount == 0) return;
		
		synchronized (mappings) {
			// Iterates a copy of the entry set because reindexEntry removes and puts keys in
			// mappings.
			for( Map.Entry<MappingKey,VisualElementAdapter> entry : new ArrayList<Map.Entry<MappingKey,VisualElementAdapter>>(mappings.entrySet()) ) {
				MappingKey pair = entry.getKey();
				Object elem = pair.getElement(), diag = pair.getContainer();
				
				if((elem instanceof EObject && ((EObject)elem).eIsProxy()) ||  (diag instanceof EObject && ((EObject)diag).eIsProxy()) ) {
					reindexEntry(pair, entry.getValue()  );
				}
			}
			// The count is reset even when some keys stayed unresolved, so findEntry stops
			// flushing until queueCreate adds more.
			pendingCount = 0;
		}		
	}


	/**
	 * Moves an adapter from pair to a key built from its current element and semantic element,
	 * then queues a refresh; it returns early while any of the three objects is still a proxy.
	 */
	void reindexEntry(MappingKey pair, VisualElementAdapter entry) {

		EObject elem = entry.getElement(), semElem = entry.getSemanticElement(), visual = entry.getDiagramItem();

		//Only re-index once the element, the visual and the semantic element are resolved
		if(elem.eIsProxy() ||  visual.eIsProxy() || (semElem != null && semElem.eIsProxy()) ) return;
		
		MappingKey newKey = newKey(semElem, elem);

		// Only the key passed in is replaced; the adapter's visual key is left as it is.
		removeKey(pair);
		putEntry(newKey, entry);

		queueRefresh(entry);

		// Balances the increment in queueCreate; flushProxies sets the count to zero after its
		// pass.
		pendingCount--;
	}

	
	
	public void queueUpdate(final Object element) {
		tasks.add(new MappingTask() {
			public void perform() {
				updateElement(element);
			}
		});
	}

	
	/**
	 * Refreshes every adapter whose element or visual is element, so either side can be passed.
	 */
	public void updateElement(Object element) {
		for(VisualElementAdapter entry : findEntries(element, true)) {
			refreshEntry(entry);						
		}
	}


	
	
	
	/**
	 * Runs tasks in rounds: each round snapshots and clears the list, so tasks queued by a running
	 * task, such as reindexEntry's refresh, run in the next round. Clearing requeued first lets
	 * each adapter be requeued once per call, and the loop ends when a round queues nothing.
	 */
	public void process() {				
		//Process the queued tasks, including tasks queued while processing.
		requeued.clear();
		while(!tasks.isEmpty()) {			
			List<MappingTask> taskList = new ArrayList<MappingTask>(tasks);
			tasks.clear();
			for(MappingTask action : taskList) {
				action.perform();
			}
		}

		// Field bindings of adapters registered by the tasks are applied last.
		processQueue();
	}


	
	public boolean isIdle() {
		return (tasks == null || tasks.isEmpty()) && (pendingQueue == null || pendingQueue.isEmpty());
	}
	
	/**
	 * Drops queued tasks and pending adapters without running them; existing mappings stay.
	 */
	public synchronized  void clearPending() {
		tasks.clear();
		pendingQueue.clear();
	}

	
	/**
	 * Maps each element -> list of visuals.
	 * 
	 * Can be used to display duplications and missing mapped visuals.
	 * 
	 * @return
	 */
	public Map<Object, List<DiagramObject>> getVisualsByElement() {
		// Grouped by element in insertion order; the two keys of one adapter give one visual.
		Map<Object, List<DiagramObject>> map = new LinkedHashMap<Object, List<DiagramObject>>();
		
		synchronized (mappings) {
			for(VisualElementAdapter entry : mappings.values()) {
				EObject elem = entry.getElement();
				List<DiagramObject> list = map.get(elem);
				
				if(list == null) {
					list = new ArrayList<DiagramObject>();
					map.put(elem, list);
				}
				
				// Entries are stored under two keys; the contains check drops the second occurrence.
				if(!list.contains(entry.getDiagramItem())) list.add( (DiagramObject) entry.getDiagramItem() );
			}
		}
		return map;
	}

	
	protected VisualElementAdapter getEntry(MappingKey p) {
		return mappings.get(p);
	}
	
	
	protected VisualElementAdapter findEntry(MappingKey p) {
		VisualElementAdapter entry = getEntry(p);
		// A miss while re-keying is pending may come from a key that still holds proxies, so
		// proxies are flushed and the lookup is retried once.
		if(entry == null && pendingCount != 0) {
			flushProxies();				
			entry = mappings.get(p);
		}
		return entry;
	}
	
	
	protected VisualElementAdapter findEntryFor(DiagramObject obj) {
		EObject diagram = obj.eContainer();
		return findEntryByElement(obj.getModelElement(), diagram);
	}
	
	
	private void putEntry(MappingKey p, VisualElementAdapter info) { 
		synchronized (mappings) {
			mappings.put(p, info);
		}
	}
	
	private void removeKey(MappingKey p) {
		synchronized (mappings) {
			mappings.remove(p);
		}
	}
	

	
	/**
	 * Builds the (element, container) key and looks it up, flushing proxies on a miss when
	 * re-keying is pending.
	 */
	protected VisualElementAdapter findEntryByElement(Object elem, Object diag) {
		MappingKey key = newKey(diag, elem);
		
		return findEntry(key);
	}



	protected void queueRefresh(final VisualElementAdapter entry) {
		tasks.add(new MappingTask() {
			public void perform() {
				refreshEntry(entry);
			}
			
		});		
	}
	
	
	protected void refreshEntry(VisualElementAdapter entry) {
		
		// Null and removed adapters are ignored, so callers can pass a failed lookup directly.
		if(entry == null || isEntryRemoved(entry)) return;
		
		// A stale adapter has already been removed by isStale, and its element is mapped afresh in
		// its semantic element; otherwise fields are applied and adapters queued meanwhile are
		// drained.
		if(isStale(entry)) {		               							
			//The stale entry was removed, map the element again.
			mapElement(entry.getElement(), entry.getSemanticElement(), true);
			
		} else {
			//Apply the field mappings of the entry.
			applyFields(entry);
			processQueue();
			
		}
		
	}


	/**
	 * Has a side effect: an adapter whose context no longer accepts its element in its semantic
	 * element is removed before true is returned.
	 */
	private boolean isStale(VisualElementAdapter entry) {
		if(!entry.getContext().isCompatible(entry.getElement(), entry.getSemanticElement())) {
			
			//Remove the mapping which is no longer compatible
			removeEntry(entry);
			return true;
		}
		return false;
	}

	
	
	
	
	
	/**
	 * A DiagramObject answers with its model element; any other object is looked up by visual
	 * identity in the mappings, giving null when unmapped.
	 */
	public Object getElementFor(final Object which) {
		return which == null ? null : (which instanceof DiagramObject) ? (  (DiagramObject)which ).getModelElement() : findElementOf(which);
	}

	
	private Object findElementOf(Object which) {		
		synchronized (mappings) {
			for( VisualElementAdapter entry : mappings.values()) {
				if( entry.getDiagramItem() == which) return entry.getElement();				
			}
		}
		return null;
	}



	/**
	 * Maps a visual that already exists. If no handler is found for obj, only an existing entry
	 * for obj can take the visual.
	 */
	public void addVisualMapping(EObject obj, EObject diag,	EObject visual) {
		createMapping( findHandler(obj, diag), obj, visual, diag );
	}
	
	
	/**
	 * Removes the mappings whose visuals are not contained in a resource.
	 * @return a status for each removed visual
	 */
	public Collection<IStatus> removeDetachedVisuals() {
		// Keyed by adapter, so an adapter seen under both its keys is reported once, in first-seen
		// order.
		Map<VisualElementAdapter, IStatus> removed = new LinkedHashMap<VisualElementAdapter, IStatus>();
		synchronized (mappings) {
			for(VisualElementAdapter entry : mappings.values()) {
				DiagramObject visual = (DiagramObject) entry.getDiagramItem();
				if(visual.eResource() == null) {
					removed.put(entry,
							new Status(IStatus.INFO, "com.velmetia.diagrams.mapping",
							"Removed visual " + visual,
							new RuntimeException("The visual element " + visual
							+ " is not contained in a resource. It was removed from the diagram.")));
				}
			}
		}
		// Removal runs after the scan because removeEntry changes mappings, which would break
		// iteration over mappings.values().
		for(VisualElementAdapter entry : removed.keySet()) {
			removeEntry(entry);
		}
		// Each status carries a RuntimeException describing the detached visual; the exception is
		// not thrown.
		if(!removed.isEmpty()) return removed.values();
		return Collections.emptyList();
	}

	
	
	
	/**
	 * Detaches both listeners first, so no new conversions or pre-commit work reach this mapper,
	 * then clears state in a runnable passed to TransactionUtils.executeRunnable.
	 */
	public void dispose() {
		ModelManager manager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();
		manager.getModelHandlers().remove(getListener());
		
		TransactionUtils.getEditingDomain().removeResourceSetListener(resourceListener);
		
		TransactionUtils.executeRunnable(new Runnable() {

			public void run() {
				
				pendingQueue.clear();
				
				//Clear the mappings before removing the adapters 		
				ArrayList<VisualElementAdapter> list;
				// The map is copied and cleared under its lock; the copy holds each adapter once
				// per key, so removeYou runs once per key.
				synchronized (mappings) {
					list = new ArrayList<VisualElementAdapter>( mappings.values() );
					mappings.clear();
				}
				for(VisualElementAdapter adapter : list) {
					adapter.removeYou();
				}
				
				synchronized (list) {			
					for(List<MappingContext> mappers : handlersByClass.values()) {
						for(MappingContext mapping : mappers) {
							mapping.dispose();
						}
					}		
				}
				// Handlers are disposed before the registry is cleared.
				handlersByClass.clear();
			}
			
		}, "Dispose Mapper");
	}

	
	
	/*
	 * com.velmetia.obf.engine.MappingContext: the mapping handlers' view of this mapper.
	 */

	@SuppressWarnings("unchecked")
	public Object getMapped(Object element, Class<?> type) {
		// Unchecked cast: type is expected to be null or a DiagramObject subclass.
		return findVisual(element, (Class<? extends DiagramObject>) type);
	}

	public Object getMapped(Object element, Object parent, boolean create) {
		return mapElement(element, parent, create);
	}

	/**
	 * Same as getOrCreateElement, so the visual is also added to the root diagram.
	 */
	public Object createMapping(Object element, Object parent) {
		return getOrCreateElement(element, parent);
	}

	public Object findMapping(Object element, Object parent) {
		return findExisting(element, parent);
	}

	public void removeMapping(Object mapped) {
		removeVisual((DiagramObject) mapped);
	}

	//The entries requeued since process() began; each is mapped again once, so a handler that
	//requeues its task each time does not keep the tasks from running out.
	private final Set<VisualElementAdapter> requeued = new HashSet<VisualElementAdapter>();

	/**
	 * Refreshes the task's adapter at most once per process() call; later requeues of it in that
	 * call are dropped, which lets the round loop in process() run out.
	 */
	public void requeue(com.velmetia.obf.engine.MappingTask task) {
		if(requeued.add(task.getEntry())) queueRefresh(task.getEntry());
	}

	public DiagramGraph getRootDiagram() {
		return getDiagram();
	}

	//Key of an element or visual relative to its container.
	private static final class MappingKey implements Map.Entry<Object, Object> {

		final Object elem, diag;
		
		MappingKey(Object elem, Object diag) {
			this.elem = elem;
			this.diag = diag;
		}
		
		public Object getElement() {
			return elem;
		}
		
		public Object getContainer() {
			return diag;
		}
		
		/**
		 * As a Map.Entry, the container is the key and the element is the value.
		 */
		public Object getKey() {
			return diag;
		}
		
		public Object getValue() {
			return elem;	
		}
		
		public Object setValue(Object value) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Follows the Map.Entry equality contract, so a MappingKey equals any Map.Entry holding an
		 * equal container as key and an equal element as value.
		 */
		public boolean equals(Object obj) {
			//Return false if null
			if(obj == null) return false;
			
			//return true if itself		
			if(obj == this) return true; 
			
			if (obj instanceof Map.Entry) {
		           Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
		           Object k1 = getKey();
		           Object k2 = e.getKey();
		           if (k1 == null ? k2 == null : k1.equals(k2)) {
		               Object v1 = getValue();
		               Object v2 = e.getValue();
		               if (v1 == null ? v2 == null : v1.equals(v2))
		                   return true;
		           }
		           return false;
		       }
			return false;
		}
		public int hashCode() {
	        Object key = getKey();
	        Object value = getValue();
	        // Container hash XOR element hash; XOR is symmetric, so (e, d) and (d, e) share a
	        // hash, but equals tells them apart by position.
	        return (key   == null ? 0 :   key.hashCode()) ^
	               (value == null ? 0 : value.hashCode());
		}
	}
	
	
	/**
	 * Drops both keys, any pending field work and the adapter itself; the two operations call it.
	 */
	void unmap(VisualElementAdapter entry) {
		DiagramObject obj = (DiagramObject) entry.getDiagramItem();
		if(obj == null) return;
		
			
		// Keys use the semantic element as the container, matching the diag that registerMapping
		// was given.
		EObject diag = entry.getSemanticElement();
		EObject elem = entry.getElement();
		
		removeKey(newKey(diag, obj));			
		removeKey(newKey(diag, elem));											
		
		pendingQueue.remove(entry);
		entry.removeYou();		
	}

	
	/**
	 * A new adapter is built only when none exists for the element in diag and a handler is given;
	 * onUnresolved is then told about it. An existing adapter is reused, and the new visual key
	 * also points to it.
	 */
	void registerMapping(EObject elem, EObject diag, EObject visual, MappingContext handler)  {
		
		MappingKey key1 = newKey(diag, elem);		
		MappingKey key2 = newKey(diag, visual);
		
		VisualElementAdapter entry = findEntry(key1);
		
		if(entry == null) {
			if(handler == null) return;
			entry = new VisualElementAdapter(this, elem, visual, diag, handler);
			handler.onUnresolved(entry, diag, this);
			
		}
				
		//register the entry under both the element and the visual
		putEntry(key1, entry);
		// Both keys point to one adapter, which is why scans over mappings.values() see it twice;
		// they are adjacent in insertion order unless the element key already existed, since a
		// re-put keeps its old position.
		putEntry(key2, entry);

		// Field bindings are applied when processQueue next drains the queue.
		pendingQueue.add(entry);
	}


	
	/**
	 * Undoable removal of one adapter's mapping; undo registers the mapping again and swaps in the
	 * adapter that results, so a later redo unmaps that one.
	 */
	private class RemoveMappingOperation extends AbstractOperation {

		private VisualElementAdapter entry;

		public RemoveMappingOperation(VisualElementAdapter entry) {
			super("Remove Mapping");
			this.entry = entry;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Executing on an already removed adapter changes nothing; redo does not check.
			if(entry.isRemoved()) return Status.OK_STATUS;
			
			unmap(this.entry);								
			return Status.OK_STATUS;
		}	
		
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			unmap(this.entry);
			return Status.OK_STATUS;
		}

		private VisualElementAdapter findMapping() {
			return findEntryByElement( entry.getElement(), entry.getSemanticElement());			
		}
		
		/**
		 * Uses the basic getters and getEntry, so it neither resolves proxies nor triggers
		 * flushProxies.
		 */
		private VisualElementAdapter findByKey() {
			return getEntry(newKey( entry.basicGetSemanticElement(), entry.basicGetElement()) );
		}
		
		/**
		 * Redo is allowed only while the element's mapping holds this visual. The cheap check
		 * leaves proxies alone; when one side is a proxy or no entry is found, the match is
		 * settled inside TransactionUtils.runExclusiveDefault.
		 */
		public boolean canRedo() {
			final VisualElementAdapter existing = findByKey();
			if(existing != null) {
				EObject visual = entry.basicGetDiagramItem();
				if( existing.basicGetDiagramItem() == visual) { 
					return true;
				} else if(  (!visual.eIsProxy() && !existing.basicGetDiagramItem().eIsProxy())  ) {				
					// Both visuals are resolved and differ, so another visual now owns the
					// mapping.
					return false;
				} //else one is a proxy, resolve the state through the transaction helper
			}

			
			try {
				return TransactionUtils.runExclusiveDefault(new Calculation<Boolean>() {

					public Boolean matches() {
						VisualElementAdapter candidate = existing == null ? findMapping()  : existing;
						if(candidate != null && candidate.getDiagramItem() == entry.getDiagramItem()) {
							return true;
						}
						return false;
					}

					public Object calculate() {
						return matches();
					}
					
				});
			} catch (InterruptedException e) {
				// On interruption, the thread's flag is restored and false is returned.
				Thread.currentThread().interrupt();
			}

			return false;			
		}	
		
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Recreates the mapping from the adapter's element, semantic element, visual and
			// context, then tracks whichever adapter is now registered.
			registerMapping( entry.getElement(), entry.getSemanticElement(), entry.getDiagramItem(), entry.getContext() );
			VisualElementAdapter current = findMapping();
			if(current != null) entry = current;
			return Status.OK_STATUS;
		}
	}





	
	/**
	 * Undoable creation of one mapping; undo remembers the adapter it unmapped, and redo discards
	 * it and registers the mapping again.
	 */
	private class CreateMappingOperation extends AbstractOperation {

		private MappingContext context;
		private EObject elem, diag, visual;
		/**
		 * Set by undo to the adapter it found, otherwise null; canRedo reads it.
		 */
		private VisualElementAdapter entry;                  

		public CreateMappingOperation(MappingContext context, EObject elem, EObject visual, EObject diag) {
			super("Create Mapping");
			this.context = context;
			this.elem = elem;                 
			this.diag = diag;
			this.visual = visual;                 
		}


		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			registerMapping(this.elem, this.diag, this.visual, context);
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Clears the stored adapter first, so canRedo is false again until the next undo.
			entry = null;
			return execute(monitor, info);

		}
		
		
		private VisualElementAdapter findByKey() {
			return getEntry(newKey(diag, elem));
		}

		private VisualElementAdapter findEntry() {
			return findEntryByElement(elem, diag);
		}

		/**
		 * Undo is allowed while the element's mapping holds this operation's visual; this is
		 * checked first without resolving proxies and, if still undecided, in an exclusive read.
		 */
		public boolean canUndo() {

			final VisualElementAdapter existing = findByKey();
			if(existing != null) {
				if( existing.basicGetDiagramItem() == visual) return true;
				else if(!visual.eIsProxy() && !existing.basicGetDiagramItem().eIsProxy()) return false;
			}

			try {
				return TransactionUtils.runExclusiveDefault(new Calculation<Boolean>() {

					public Boolean matches() {

						VisualElementAdapter candidate = existing == null ? findEntry() : existing;
						if(candidate != null && candidate.getDiagramItem() == visual) {
							return true;
						}
						return false;
					}

					public Object calculate() {
						return matches();
					}

				});
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			return false;
		}

		
		//Only redoable after an undo removed an existing entry
		public boolean canRedo() {
			// True only after an undo that found and unmapped an entry; an undo that found nothing
			// leaves redo disabled.
			if(entry != null ) return true;
			
			return false;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			VisualElementAdapter existing = findEntry();
			
			// With no entry, undo changes nothing but still returns OK.
			entry = existing;
			if(entry != null) {
				unmap(entry);
			}
			return Status.OK_STATUS;
		}

	}
	
	
	/**
	 * A unit of deferred work held in tasks and run by process().
	 */
	private interface MappingTask {
		void perform();
	}
	
}
