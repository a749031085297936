/*
 * Keeps interest in the Mylyn context in step across round-trip links: when an element's interest
 * changes, the change is pushed onto the link elements and their targets as PROPAGATION events,
 * and it is withdrawn when elements are deleted or links vanish. A delayed context listener
 * batches change events and hands them to the manager. The manager keeps one RoundTripLinkIndex
 * per activated context, keyed by the context handle, and drops it on deactivation. Related
 * objects come from the LinkBridge processors. Work they defer into a LinkTaskGroup runs on a
 * background job, after which the results are applied and the events fired on the display thread.
 */
package com.velmetia.mylyn.linking;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.context.DelayedContextListener;
import com.velmetia.obf.ui.DisplayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextChangeEvent;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IDegreeOfInterest;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionContextManager;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.internal.context.core.InteractionContextManager;
import org.eclipse.mylyn.monitor.core.InteractionEvent;
import org.eclipse.swt.widgets.Display;

public class LinkingManager {

	/**
	 * Serial worker for deferred task groups, which it runs one at a time in enqueue order.
	 */
	private final class PropagationJob extends BundleJob {

		PropagationJob() {
			super(LinkingPlugin.getPlugin(), "Propagating interest");
			setPriority(50);
		}

		/**
		 * Filled and drained together with pendingRunnables under this queue's lock, so the nth
		 * group always pairs with the nth callback.
		 */
		private final Queue<LinkTaskGroup> pendingBatches = new LinkedList<LinkTaskGroup>();

		private final Queue<Runnable> pendingRunnables = new LinkedList<Runnable>();

		/**
		 * Preferred display for applying results; when null or disposed, the standard display is
		 * used instead.
		 */
		private Display display;

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			final SubMonitor sub = SubMonitor.convert(monitor, pendingBatches.size());

			while (true) {
				LinkTaskGroup taskGroup;
				Runnable runnable;

				synchronized (pendingBatches) {
					// Work remaining is reset on each pass because enqueue can add groups while
					// the job runs; the job only returns after finding the queue empty under the
					// lock.
					sub.setWorkRemaining(pendingBatches.size());

					if (pendingBatches.isEmpty()) {
						sub.done();
						return Status.OK_STATUS;
					} else {
						taskGroup = pendingBatches.poll();
						runnable = pendingRunnables.poll();
					}
				}

				// Runs outside the lock so enqueue is not blocked while a group does its work.
				runTask(taskGroup, runnable, sub.newChild(1));
			}
		}

		/**
		 * The task group runs on the job thread. The linked elements are applied on the display,
		 * or inline on this thread when no usable display exists. When the group linked nothing, only
		 * r runs there.
		 */
		private void runTask(final LinkTaskGroup t, final Runnable r, final IProgressMonitor sub) {
			t.run(sub);

			final Collection<IInteractionElement> elements = t.getLinkedElements();

			// updating interest has to happen in the UI thread
			final Display d = display != null && !display.isDisposed() ? display : DisplayUtil.getStandardDisplay();

			if (d != null && !d.isDisposed()) {
				// asyncExec returns at once, so the job may start the next group before this
				// group's elements are applied.
				d.asyncExec(new Runnable() {
					public void run() {
						PropagationJob.this.applyElements(elements, r);
					}
				});
			} else {
				applyElements(elements, r);
			}

			sub.done();
		}

		/**
		 * Linked elements are propagated with a null task, so nothing more is deferred here; r
		 * runs only after these events are fired.
		 */
		private void applyElements(final Collection<IInteractionElement> elements, final Runnable r) {
			final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();

			for (final IInteractionElement source : elements) {
				if (source == null) {
					continue;
				}

				propagateRelated(source, false, events, null);
			}

			fireEvents(events);

			r.run();
		}

		public void enqueue(final LinkTaskGroup task, final Runnable r) {
			synchronized (pendingBatches) {
				// The job is scheduled with a 200 ms delay only when the queue was empty, so
				// groups enqueued during that delay are handled in the same run.
				if (pendingBatches.isEmpty()) {
					schedule(200L);
				}

				pendingBatches.add(task);
				pendingRunnables.add(r);
			}
		}

		/**
		 * @param d the new display, may be <code>null</code> to use the standard display
		 */
		public void setDisplay(final Display d) {
			this.display = d;
		}
	}

	private final class InterestSyncListener extends DelayedContextListener {

		InterestSyncListener() {
			super("Interest synchronization", 200);
		}

		@Override
		public void processEvents(final List<ContextChangeEvent> events) {
			// The three sets stay disjoint and the last event for an element wins: an element that
			// changed interest and was then deleted in one batch ends up only in deleted.
			final Set<IInteractionElement> deleted = new LinkedHashSet<IInteractionElement>();
			final Set<IInteractionElement> interesting = new LinkedHashSet<IInteractionElement>();
			final Set<IInteractionElement> uninteresting = new LinkedHashSet<IInteractionElement>();

			for (final ContextChangeEvent e : events) {
				if (!isActiveContextEvent(e)) {
					continue;
				}

				switch (e.getEventKind()) {
				case INTEREST_CHANGED:
				case LANDMARKS_ADDED:
				case LANDMARKS_REMOVED:
					for (final IInteractionElement element : e.getElements()) {
						final IDegreeOfInterest i = element.getInterest();

						// Link elements themselves, and interest that is only propagated or
						// predicted, are ignored, so interest that arrived by propagation is not
						// pushed on again.
						if (!"umllab-roundtrip-link".equals(element.getContentType()) && !i.isPropagated()
								&& !i.isPredicted()) {
							if (i.isInteresting()) {
								interesting.add(element);
								uninteresting.remove(element);
								deleted.remove(element);
							} else {
								interesting.remove(element);
								uninteresting.add(element);
								deleted.remove(element);
							}
						}
					}
					break;
				case ELEMENTS_DELETED:
					final List<IInteractionElement> list = e.getElements();
					interesting.removeAll(list);
					uninteresting.removeAll(list);
					deleted.addAll(list);
					break;
				}
			}

			// Deletions are handled first, so links from deleted elements are withdrawn before new
			// interest is spread; uninteresting elements are updated directly, without a task
			// group.
			handleDeleted(deleted);
			handleInteresting(interesting);
			propagateAll(uninteresting);
		}

		/**
		 * Early filtration of ContextChangeEvents.
		 * 
		 * @return true, if the event is handled here and not queued for processEvents, false otherwise
		 */
		protected boolean shouldSkip(final ContextChangeEvent event) {
			switch (event.getEventKind()) {
			case PRE_ACTIVATED:
				return true;
			case ACTIVATED:
				addContext(event.getContext());
				return true;
			case DEACTIVATED:
				removeContext(event.getContext());
				return true;
			}

			return false;
		}
	}

	/**
	 * Maps a context handle identifier to the index built for it; entries are added on activation
	 * and removed on deactivation.
	 */
	private final Map<String, RoundTripLinkIndex> contexts;

	private final InterestSyncListener interestListener = new InterestSyncListener();

	/**
	 * A new list copied from BridgeLoader at construction; getProcessors hands out this same list.
	 */
	private final List<LinkBridge> processors;

	private LinkingManager() {
		contexts = new HashMap<String, RoundTripLinkIndex>();

		processors = new ArrayList<LinkBridge>(BridgeLoader.getBridges());
	}

	protected void install() {
		ContextCore.getContextManager().addListener(interestListener);
	}

	protected void uninstall() {
		ContextCore.getContextManager().removeListener(interestListener);
	}

	/**
	 * Withdraws the interest propagated over the outgoing links of the given element and removes those links.
	 */
	public void propagateElement(final IInteractionElement element) {
		// Elements of a context without an index are ignored.
		final RoundTripLinkIndex index = indexFor(element.getContext());

		if (index != null) {
			final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();
			final LinkedHashSet<RoundTripLink> records = new LinkedHashSet<RoundTripLink>();

			collectRecords(index, element, events, records);

			// The withdrawal events are fired before the backing link elements are deleted and the
			// links removed from the index.
			fireEvents(events);

			applyRecords(index, records);
		}
	}

	public void handleDeleted(final Collection<IInteractionElement> deletions) {
		// Deletions are flushed in runs per index: for elements from contexts A, A, B, the two A
		// elements are applied together when B's index differs, and B at the end.
		RoundTripLinkIndex index = null;

		List<InteractionEvent> events = new ArrayList<InteractionEvent>();
		Collection<RoundTripLink> records = new LinkedHashSet<RoundTripLink>();

		for (final IInteractionElement element : deletions) {
			final RoundTripLinkIndex index2 = indexFor(element.getContext());

			if (index != null && index != index2) {
				fireEvents(events);
				applyRecords(index, records);

				events.clear();
				records.clear();
			}

			// The index is tracked before the link-type check, so a skipped link element still
			// takes part in batching by context.
			index = index2;

			if ("umllab-roundtrip-link".equals(element.getContentType())) {
				continue;
			}

			collectRecords(index, element, events, records);
		}

		fireEvents(events);
		applyRecords(index, records);
	}

	private void collectRecords(final RoundTripLinkIndex index, final IInteractionElement element,
			final List<InteractionEvent> events, final Collection<RoundTripLink> records) {
		final List<RoundTripLink> links = index.getOutgoingLinks(element);

		if (links != null) {
			for (final RoundTripLink link : links) {
				// records doubles as a seen set, so a link met both directly and as another link's
				// inverse is withdrawn only once.
				if (records.add(link)) {
					propagateLink(link, true, events);

					final String targetContentType = link.getTargetContentType();
					final String targetHandle = link.getTargetHandle();

					// The inverse link runs from the target back to the source with the same
					// content types and is withdrawn together with the outgoing link.
					final RoundTripLink inverse = index.findLink(targetHandle, targetContentType,
							link.getSourceHandle(), link.getSourceContentType());

					if (inverse != null && records.add(inverse)) {
						propagateLink(inverse, true, events);
					}
				}
			}
		}
	}

	private void applyRecords(final RoundTripLinkIndex index, final Collection<RoundTripLink> records) {
		// Links without a backing element are only removed from the index.
		final Collection<IInteractionElement> elements = new LinkedList<IInteractionElement>();

		for (final RoundTripLink record : records) {
			final IInteractionElement backing = record.getElement();

			if (backing != null) {
				elements.add(backing);
			}
		}

		ContextCore.getContextManager().deleteElements(elements);

		for (final RoundTripLink record : records) {
			index.removeLink(record);
		}
	}

	public void handleInteresting(final Collection<IInteractionElement> changes) {
		final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();
		// Events are computed now but fired only from the callback, once the task group's deferred
		// work has run.
		final LinkTaskGroup task = new LinkTaskGroup();

		for (final IInteractionElement source : changes) {
			propagateRelated(source, false, events, task);
		}

		scheduleTask(task, new Runnable() {
			public void run() {
				fireEvents(events);
			}
		});
	}

	public void propagateSingle(final IInteractionElement element) {
		final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();
		final LinkTaskGroup task = new LinkTaskGroup();

		propagateRelated(element, false, events, task);

		scheduleTask(task, new Runnable() {
			public void run() {
				fireEvents(events);
			}
		});
	}

	private void fireEvents(final List<InteractionEvent> events) {
		if (events.isEmpty()) {
			return;
		}

		final IInteractionContextManager contextManager = ContextCore.getContextManager();

		// The internal manager takes the whole list in one call; any other manager gets one event
		// at a time.
		if (contextManager instanceof InteractionContextManager) {
			((InteractionContextManager) contextManager).processInteractionEvents(events, true);
		} else {
			for (final InteractionEvent event : events) {
				contextManager.processInteractionEvent(event);
			}
		}
	}

	private void propagateRelated(final IInteractionElement source, final boolean removal,
			final List<InteractionEvent> events, final LinkTaskGroup task) {
		final RoundTripLinkIndex index = indexFor(source.getContext());

		if (index == null) {
			return;
		}

		final String type = source.getContentType();
		final String handle = source.getHandleIdentifier();

		final AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(type);
		final Object object = bridge.getObjectForHandle(handle);

		if (object == null) {
			return;
		}

		for (final LinkBridge c : getProcessors()) {
			// Every matching bridge contributes its own links, since the bridge id is part of the
			// link handle.
			if (c.canHandle(object)) {
				if (task != null) {
					// Binds the deferred work a bridge records to this source; the finally block
					// clears the binding so later work is not attributed to it.
					task.setElement(source);
				}

				try {
					final Collection<? extends Object> relateds = c.getRelatedObjects(object, task);

					if (relateds == null) {
						continue;
					}

					for (final Object dest : relateds) {
						final AbstractContextStructureBridge destBridge = ContextCore.getStructureBridge(dest);

						if (destBridge != null) {
							// The same source, destination and bridge always build the same
							// handle, which lets the index find a link that already exists.
							final String l_handle = RoundTripLinkIndex.buildHandle(handle, type, destBridge
									.getHandleIdentifier(dest), destBridge.getContentType(), c.getBridgeId());

							// Here removal only means "new links only": indexed links are skipped,
							// and propagateLink is still called with false for the rest.
							if (removal && index.getLink(l_handle) != null) {
								// the link does still exist

								continue;
							}

							final RoundTripLink record = index.getOrParseLink(l_handle);

							propagateLink(record, false, events);
						}
					}
				} finally {
					if (task != null) {
						task.setElement(null);
					}
				}
			}
		}
	}

	/**
	 * Each element's outgoing links are recomputed from its current interest and the differences
	 * fired at once, with no task group.
	 */
	public void propagateAll(final Collection<IInteractionElement> elements) {
		final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();

		for (final IInteractionElement element : elements) {
			collectElement(element, events);
		}

		fireEvents(events);
	}

	public void fireElement(final IInteractionElement element) {
		final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();

		collectElement(element, events);

		fireEvents(events);
	}

	private void collectElement(final IInteractionElement element, final List<InteractionEvent> events) {
		final RoundTripLinkIndex index = indexFor(element.getContext());

		if (index == null) {
			return;
		}

		final List<RoundTripLink> links = index.getOutgoingLinks(element);

		if (links != null) {
			for (final RoundTripLink record : links) {
				propagateLink(record, false, events);
			}
		}
	}

	public List<LinkBridge> getProcessors() {
		return processors;
	}

	protected void removeContext(final IInteractionContext context) {
		final String handle = context.getHandleIdentifier();

		contexts.remove(handle);
	}

	protected void addContext(final IInteractionContext context) {
		final String handle = context.getHandleIdentifier();

		// An index already held for the same handle is replaced by a fresh one, which is then
		// refreshed.
		if (contexts.containsKey(handle)) {
			removeContext(context);
		}

		final RoundTripLinkIndex index = new RoundTripLinkIndex(context);

		contexts.put(handle, index);

		refreshContext(index);
	}

	public void refreshAll() {
		for (final RoundTripLinkIndex index : contexts.values()) {
			refreshContext(index);
		}
	}

	private void refreshContext(final RoundTripLinkIndex index) {
		final IInteractionContext context = index.getContext();

		final List<RoundTripLink> links = collectLinkRecords(context);

		final ArrayList<InteractionEvent> events = new ArrayList<InteractionEvent>();
		final LinkTaskGroup task = new LinkTaskGroup();

		// First pass: creates and propagates links from interesting elements that the index does
		// not hold yet.
		for (final IInteractionElement element : context.getInteresting()) {
			final AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(element.getContentType());

			if (bridge != null) {
				bridge.getObjectForHandle(element.getHandleIdentifier());
			}

			propagateRelated(element, true, events, task);
		}

		final List<RoundTripLink> missingLinks = new ArrayList<RoundTripLink>();

		final Set<String> handles = new HashSet<String>();

		// Marks where the events for existing links begin, so the callback can discard them and
		// keep the events from the first pass.
		final int linkEventStart = events.size();

		for (final RoundTripLink link : links) {
			final boolean exists = link.exists();

			handles.add(link.getLinkType() + ":" + link.getSourceHandle());

			// A link that no longer exists is driven to zero and gets no update event for its own
			// element.
			propagateLink(link, !exists, events);

			if (!exists) {
				missingLinks.add(link);
			}
		}

		scheduleTask(task, new Runnable() {
			public void run() {
				// the links are checked again once the tasks have run
				final List<RoundTripLink> removedLinks = new ArrayList<RoundTripLink>();

				final Set<String> currentHandles = new HashSet<String>();

				// The task group may have changed which links exist, so these link events are
				// rebuilt: with 4 related events and 2 link events, linkEventStart is 4 and
				// entries 4 and 5 are cleared.
				events.subList(linkEventStart, events.size()).clear();

				for (final RoundTripLink link : links) {
					final boolean exists = link.exists();

					currentHandles.add(link.getLinkType() + ":" + link.getSourceHandle());

					propagateLink(link, !exists, events);

					if (!exists) {
						removedLinks.add(link);
					}
				}

				fireEvents(events);
				// Links found missing on the recheck are deleted only after the events have been
				// fired.
				applyRecords(index, removedLinks);
			}
		});
	}

	private final PropagationJob propagationJob = new PropagationJob();

	private void scheduleTask(final LinkTaskGroup task, final Runnable callback) {
		final Display d = DisplayUtil.getStandardDisplay();

		// With no deferred work the callback goes straight to the display; otherwise it waits in
		// the job queue behind its task group.
		if (!task.shouldRun()) {
			// no tasks required, this means that the linked elements can be populated almost immediately

			d.asyncExec(callback);
		} else {
			// there are tasks, so the job is used to apply the results

			propagationJob.setDisplay(d);
			propagationJob.enqueue(task, callback);
		}
	}

	private void propagateLink(final RoundTripLink record, final boolean removal, final List<InteractionEvent> events) {
		// current is the value the link element holds now; desired follows the source's interest,
		// or 0 when removing or when the source is unresolved.
		final float current = recordEncodedValue(record);

		final IInteractionElement sourceElement = record.getSourceElement();
		final float desired = !removal && sourceElement != null ? encodedWithDecay(sourceElement.getInterest())
				: 0.0f;
		final IInteractionElement targetElement = record.getTargetElement();

		// A link with neither end resolved is left as it is.
		if (sourceElement == null && targetElement == null) {
			return;
		}

		float prorata = 1.0f;

		// A uml2 source with several outgoing links splits its interest by target: targets with
		// values 1, 4 and 2 give a maximum of 4, so the link to the target with 2 gets prorata 0.5
		// and desired 6 becomes 3. If every target has value 0, prorata stays 1; a missing target
		// gives 0.
		if (desired != 0.0f && "uml2".equals(record.getSourceContentType())) {
			final List<RoundTripLink> source2dest = getActiveIndex().getOutgoingLinks(record.getSourceHandle());

			if (source2dest != null && source2dest.size() > 1) {
				final float paranoia = maxInterest(source2dest);

				final float value = targetElement == null ? 0.0f : interestValue(targetElement.getInterest());

				prorata = paranoia == 0.0f ? 1.0f : value / paranoia;
			}
		}

		final float expectedSourceDelta = (desired) * prorata;

		if (expectedSourceDelta != current) {
			final float changeSourceDelta = expectedSourceDelta - current;

			// Calculate how much the destination ought to change

			final List<RoundTripLink> dest2source = "uml2".equals(record.getTargetContentType()) ? getActiveIndex()
					.getIncomingLinks(record.getTargetHandle()) : null;
			float changeTargetDelta;

			// A uml2 target with several incoming links moves only by the change in their maximum:
			// with incoming values 1 and 3, where this record goes from 3 to 2, the maximum falls
			// from 3 to 2 and the target changes by -1.
			if (dest2source != null && dest2source.size() > 1) {
				final float priorTargetMax = maxEncodedValue(dest2source, null, 0.0f);
				final float postTargetMax = maxEncodedValue(dest2source, record, expectedSourceDelta);

				changeTargetDelta = postTargetMax - priorTargetMax;
			} else {
				// With a single incoming link, the target is moved to the new link value.
				changeTargetDelta = expectedSourceDelta - elementEncodedValue(targetElement);
			}

			if (!removal) { // don't emit update when the link is going to be deleted
				// make the backing link element change

				events.add(new InteractionEvent(InteractionEvent.Kind.PROPAGATION, "umllab-roundtrip-link", record
						.getHandleIdentifier(), "com.velmetia.mylyn.linking.umllab-roundtrip-link",
						changeSourceDelta));
			}

			// The target changes only when its delta has the same sign as the link's; in the
			// example above, a record rising from 0.5 to 2 beside a link at 3 leaves the maximum
			// at 3, so no target event is sent.
			if (changeTargetDelta > 0f && changeSourceDelta > 0f || changeTargetDelta < 0.0f && changeSourceDelta < 0f) {
				// modify the link destination

				events.add(new InteractionEvent(InteractionEvent.Kind.PROPAGATION, record.getTargetContentType(),
						record.getTargetHandle(), "com.velmetia.mylyn.linking.umllab-roundtrip-link",
						changeTargetDelta));
			}
		}
	}

	/**
	 * A missing target or interest counts as 0, and the result is never below 0.
	 */
	private float maxInterest(final List<RoundTripLink> elements) {
		float max = 0f;

		for (final RoundTripLink element : elements) {
			final IInteractionElement dest = element.getTargetElement();
			final IDegreeOfInterest interest = dest == null ? null : dest.getInterest();
			final float value = interest == null ? 0.0f : interestValue(interest);

			if (value > max) {
				max = value;
			}
		}

		return max;
	}

	private float recordEncodedValue(final RoundTripLink record) {
		return encodedValue(record.getInterest());
	}

	private float elementEncodedValue(final IInteractionElement element) {
		return element == null ? 0.0f : encodedValue(element.getInterest());
	}

	/**
	 * Helpers that combine the parts of an interest value; each returns 0 for a null interest.
	 */
	private float interestValue(final IDegreeOfInterest interest) {
		return interest == null ? 0.0f : interest.getValue() + interest.getDecayValue();
	}

	private float encodedValue(final IDegreeOfInterest interest) {
		return interest == null ? 0f : interestValue(interest) - interest.getEncodedValue();
	}

	private float encodedWithDecay(final IDegreeOfInterest interest) {
		return interest == null ? 0.0f : interest.getEncodedValue() + interest.getDecayValue();
	}

	/**
	 * @return the max of, whichever is greater, the test value or the encoded value of the given list of
	 *         {@link RoundTripLink}s, or <code>0.0f</code> if there are no elements greater.
	 */
	private float maxEncodedValue(final List<RoundTripLink> links, final RoundTripLink except, final float test) {
		float max = 0f;

		for (final RoundTripLink link : links) {
			final float value = link == except ? test : recordEncodedValue(link);

			if (value > max) {
				max = value;
			}
		}

		return max;
	}

	/**
	 * Returns an empty list when no bridge is registered for the link content type; handles that
	 * do not resolve to a record are skipped.
	 */
	private List<RoundTripLink> collectLinkRecords(final IInteractionContext context) {
		final List<IInteractionElement> elements = context.getAllElements();

		final AbstractContextStructureBridge bridge = ContextCore.getStructureBridge("umllab-roundtrip-link");

		if (bridge == null) {
			return Collections.emptyList();
		}

		final List<RoundTripLink> result = new ArrayList<RoundTripLink>();

		for (final IInteractionElement element : elements) {
			if ("umllab-roundtrip-link".equals(element.getContentType())) {
				final RoundTripLink record = (RoundTripLink) bridge.getObjectForHandle(element.getHandleIdentifier());

				if (record != null) {
					result.add(record);
				}
			}
		}

		return result;
	}

	/**
	 * Null when there is no active context or it has no index.
	 */
	public RoundTripLinkIndex getActiveIndex() {
		return indexFor(ContextCore.getContextManager().getActiveContext());
	}

	public RoundTripLinkIndex indexFor(final IInteractionContext context) {
		return context == null ? null : contexts.get(context.getHandleIdentifier());
	}

	private static LinkingManager instance;

	/**
	 * The manager is created on the first call.
	 */
	public static LinkingManager getInstance() {
		if (instance == null) {
			instance = new LinkingManager();
		}

		return instance;
	}

}
