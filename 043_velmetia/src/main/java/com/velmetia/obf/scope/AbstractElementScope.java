package com.velmetia.obf.scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;

import org.eclipse.uml2.uml.Element;

/**
 * Abstract class to define the commonality of implementations of an element
 * scope.
 */
public abstract class AbstractElementScope {

	/**
	 * The method to collect the elements for the scope type with which this
	 * accessor is concerned.
	 * 
	 * @param request
	 *            The request for the element scope data.
	 * @return The set of elements that depends on the request of the subclass.
	 */
	protected abstract Collection<Element> collect(ScopeRequest request);

	/**
	 * The predicate to test whether or not this scope provider can accept the
	 * given request.
	 * 
	 * @param request
	 *            The request to test.
	 * @return <code>true</code> if the request is accepted; <code>false</code>
	 *         otherwise.
	 */
	public abstract boolean accepts(ScopeRequest request);

	/**
	 * The main semantic API for this class to retrieve elements.
	 * 
	 * @param request
	 *            The request for element scope data
	 * @param cull
	 *            <code>true</code> if the collection of elements returned should
	 *            be culled by the scope filters passed along with the scope
	 *            request; <code>false</code> otherwise.
	 * @return The list of elements within scope for the given context, which may
	 *         be empty.
	 */
	@SuppressWarnings("unchecked")
	public Collection<Element> elements(final ScopeRequest request, final boolean cull) {
		// A null request returns an empty set, never null.
		if (request == null)
			return Collections.emptySet();
		Collection<Element> culledElements = null;
		// Any exception from a subclass's collect() is logged as an error and becomes an empty
		// result, so callers never see it.
		try {
			culledElements = collect(request);
		} catch (Exception e) {
			// This empty set is immutable, and culling does not fail on it because it holds
			// nothing to remove.
			culledElements = Collections.emptySet();
			StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR, "Exception accessing elements.", e);
		}
		// Culling removes entries from the very collection collect() returned, so that collection
		// must be modifiable by this class.
		if (cull)
			applyScope(request, culledElements);
		return culledElements;
	}

	/**
	 * The method to apply the scope filter to this set of elements being
	 * retrieved
	 * 
	 * @param scopeRequest
	 *            The scope request containing a composite element filter.
	 * @param elements
	 *            The set of elements to cull.
	 */
	private void applyScope(final ScopeRequest scopeRequest, final Collection<Element> elements) {
		// If collect() returns null, it ends up here: a warning is logged and elements() still
		// returns null.
		if (scopeRequest == null || elements == null) {
			UmlLabLogger.getInstance().logWarning(UmlLabMessages.ScopeHandler_0, new NullPointerException(), getClass().getSimpleName());
			return;
		}
		final CompositeElementFilter filter = scopeRequest.getFilterChain();
		// Without a filter chain every collected element is kept.
		if (filter == null)
			return;
		// Rejected elements are gathered first and removed afterwards, because removing while
		// iterating would throw ConcurrentModificationException.
		final Collection<Element> toRemove = new LinkedHashSet<Element>();
		for (final Element element : elements)
			if (filter.rejects(element))
				toRemove.add(element);
		for (final Element element : toRemove)
			elements.remove(element);
	}

	/**
	 * Reports a bad object context passed to the scope handler.
	 * 
	 * @param context
	 *            The bad context of the request.
	 */
	protected void reportBadContext(final Object context) {
		// The IllegalStateException is never thrown; it only adds a stack trace to the entry,
		// which names this scope class and the context's class or "null".
		StatusLog.getCurrent().logFormattedWithException(LogMessage.Severity.WARNING, UmlLabMessages.ScopeHandler_1, new IllegalStateException(),
				new Object[] { getClass().getSimpleName(), context == null ? "null" : context.getClass().getSimpleName() }); //$NON-NLS-1$
	}
}
