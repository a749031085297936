package com.velmetia.obf.scope;

import com.velmetia.uml.messages.UmlLabMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides an interface to encapsulate requests for data from scopes.
 */
public class ScopeRequest {

	/**
	 * ScopeType does not map one to one onto the int flags: PRIMITIVES has no flag, and
	 * MODEL_MEMBERS and TEMPLATE_PARAMETERS have no type.
	 */
	public enum ScopeType {
		CLASSIFIER, DIAGRAM, IMPORTS, MODEL, PROFILES, HISTORY, PRIMITIVES, TEMPLATE_CLASS, APPLICABLE_STEREOTYPES, INSTANCE_SPECIFICATION, ALL
	}

	/**
	 * Each constant is one bit, so ids are combined with | and tested with &. A new flag must be
	 * the next unused power of two.
	 */
	public static final int CLASSIFIER = 1;
	public static final int DIAGRAM = 2;
	public static final int IMPORTS = 4;
	public static final int MODEL = 8;
	public static final int PROFILES = 16;
	public static final int HISTORY = 32;
	public static final int MODEL_MEMBERS = 64;
	public static final int TEMPLATE_PARAMETERS = 128;
	public static final int APPLICABLE_STEREOTYPES = 256;
	public static final int INSTANCE_SPECIFICATION = 512;
	/**
	 * Every bit is set, which as an int is -1.
	 */
	public static final int ALL = 0xFFFFFFFF;
	public ScopeType[] types;

	/**
	 * An id of zero sets no bit, so no scope accepts the request.
	 */
	private int id = 0;
	private String description;
	private Object context;
	private CompositeElementFilter filterChain;

	/**
	 * Creates a scope request for the given package that covers its imports,
	 * members, applied profiles and model members.
	 * 
	 * @param pkg
	 *            The package for which to create the scope request.
	 * @return The scope request.
	 */
	public static ScopeRequest forPackage(final org.eclipse.uml2.uml.Package pkg) {
		// The combined id is 4 + 8 + 16 + 64 = 92.
		return new ScopeRequest(IMPORTS | MODEL | PROFILES | MODEL_MEMBERS, pkg);
	}

	public ScopeRequest(final int id, final Object context, final String description) {
		this.id = id;
		this.description = description;
		this.context = context;
	}

	public ScopeRequest(final int id, final Object context) {
		this.id = id;
		this.description = null;
		this.context = context;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final int id) {
		this.id = id;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return the context
	 */
	public Object getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(final Object context) {
		this.context = context;
	}

	/**
	 * The method to set the filter chain for this request--if any.
	 * 
	 * @param filterChain
	 *            The filterChain to set.
	 */
	public void setFilterChain(final CompositeElementFilter filterChain) {
		this.filterChain = filterChain;
	}

	/**
	 * @return the filterChain
	 */
	public CompositeElementFilter getFilterChain() {
		return filterChain;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuffer b = new StringBuffer();
		b.append(UmlLabMessages.Scope_0);
		b.append(describeAll(this));
		return b.toString();
	}

	/**
	 * Constructs a textual description of all of the given requests.
	 * 
	 * @param req
	 *            The array of requests.
	 * @return The description of the requests.
	 */
	public static String describeAll(final ScopeRequest... req) {
		final StringBuffer b = new StringBuffer();
		b.append("["); //$NON-NLS-1$
		for (int i = 0; i < req.length; i++) {
			if (i != 0)
				b.append(", "); //$NON-NLS-1$
			// A request without a description is printed as "null".
			b.append(req[i].getDescription());
		}
		b.append("]"); //$NON-NLS-1$
		return b.toString();
	}

	/**
	 * Splits the given integer flag value into the individual integers IDs for
	 * the specifically set flags.
	 * 
	 * @param flags
	 *            The integer value containing flags.
	 * @param reverse
	 *            <code>true</code> to construct the list in descending order;
	 *            <code>false</code> otherwise.
	 * @return The split resulting integer flag values.
	 */
	public static Integer[] splitFlags(final int flags, final boolean reverse) {
		final List<Integer> result = new ArrayList<Integer>();
		int i = 0;
		int next = 0;
		// Powers of two are tried upward from 1 until one reaches or passes flags. For example, 13
		// yields 1, 4, 8, and 0 yields an empty array.
		while (next < flags) {
			next = (int) Math.pow(2, i++);
			final int value = flags & next;
			if (value != 0)
				result.add(value);
		}

		/* Sanity test. */
		int agg = 0;
		// The found bits must add up to flags, or a RuntimeException is thrown.
		for (final Integer value : result)
			agg += value;
		if (agg != flags)
			throw new RuntimeException(UmlLabMessages.Scope_4 + flags);

		/* Descending order if requested. */
		if (reverse)
			Collections.reverse(result);

		return result.toArray(new Integer[result.size()]);
	}
}
