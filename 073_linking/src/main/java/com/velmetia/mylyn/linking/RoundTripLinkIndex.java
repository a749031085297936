/*
 * Keeps the round-trip links of one interaction context in two maps: one from each link's handle
 * to the link, and one from an end key to the links that start or end there. Link handles are
 * written and read back with a single MessageFormat pattern, so buildHandle and parseLink must
 * agree on argument order; getOrParseLink uses this to turn a handle not yet indexed into a
 * registered link. Lookups by element go through the context for handles and content types, and
 * link types are tried in the order of LinkingManager's processors.
 */
package com.velmetia.mylyn.linking;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class RoundTripLinkIndex {

	private final static String SOURCE_PREFIX = "source:";
	private final static String TARGET_PREFIX = "target:";
	
	static final String LINK_PREFIX = RoundTripLinkBridge.CONTENT_TYPE + ":";
	static final String OPEN_DELIMITER = "!>~~(";
	static final String CLOSE_DELIMITER = ")~~:>";
	/**
	 * Example: source type java, source handle a, link type dep, target type uml and target handle
	 * b format as umllab-roundtrip-link:java:a!>~~(dep)~~:>uml:b, and parsing splits that back
	 * into the five parts at the literal text between placeholders.
	 */
	static final MessageFormat HANDLE_FORMAT = new MessageFormat(LINK_PREFIX + "{0}:{1}" + OPEN_DELIMITER + "{2}" + CLOSE_DELIMITER + "{3}:{4}");
	
	/**
	 * Both maps are created lazily on the first addLink, so every reader treats a null map as
	 * empty.
	 */
	private Map<String, RoundTripLink> linksByHandle;
	/**
	 * Keys come from buildEndKey, such as source:java:a for outgoing and target:uml:b for incoming
	 * links; removeFromIndex drops lists once they are empty.
	 */
	private Map<String, List<RoundTripLink>> linksByEnd;
	private final IInteractionContext context;
	
	public RoundTripLinkIndex(final IInteractionContext context) {
		this.context = context;
	}
	
	public void addLink(final RoundTripLink link) {
		if (linksByHandle == null) {
			linksByHandle = new HashMap<>();
		}
		if (linksByEnd == null) {
			linksByEnd = new HashMap<>();
		}
		// A link with an equal handle replaces the map entry and the old instance in both end
		// lists.
		final RoundTripLink previous = linksByHandle.put(link.getHandleIdentifier(), link);
		if (previous != null) {
			removeFromIndex(buildEndKey(SOURCE_PREFIX, previous.getSourceHandle(), previous.getSourceContentType()), previous);
			removeFromIndex(buildEndKey(TARGET_PREFIX, previous.getTargetHandle(), previous.getTargetContentType()), previous);
		}
		addToIndex(buildEndKey(SOURCE_PREFIX, link.getSourceHandle(), link.getSourceContentType()), link);
		addToIndex(buildEndKey(TARGET_PREFIX, link.getTargetHandle(), link.getTargetContentType()), link);
	}
	
	private void addToIndex(final String endKey, final RoundTripLink link) {
		List<RoundTripLink> indexedLinks = linksByEnd == null ? null : linksByEnd.get(endKey);
		if (indexedLinks == null) {
			indexedLinks = new ArrayList<>();
			if (linksByEnd == null) {
				linksByEnd = new HashMap<>();
			}
			linksByEnd.put(endKey, indexedLinks);
		}
		indexedLinks.add(link);
	}
	
	public void removeLink(final RoundTripLink link) {
		if (linksByHandle == null) {
			return;
		}
		linksByHandle.remove(link.getHandleIdentifier());
		removeFromIndex(buildEndKey(SOURCE_PREFIX, link.getSourceHandle(), link.getSourceContentType()), link);
		removeFromIndex(buildEndKey(TARGET_PREFIX, link.getTargetHandle(), link.getTargetContentType()), link);
	}
	
	private void removeFromIndex(final String endKey, final RoundTripLink link) {
		List<RoundTripLink> indexedLinks = linksByEnd == null ? null : linksByEnd.get(endKey);
		if (indexedLinks != null) {
			// List.remove matches by equals, which RoundTripLink does not override, so only this
			// exact instance is removed.
			indexedLinks.remove(link);
			if (indexedLinks.isEmpty()) {
				linksByEnd.remove(endKey);
			}
		}
	}
	
	public RoundTripLink getLink(final String handle) {
		return linksByHandle == null ? null : linksByHandle.get(handle);
	}
	
	/**
	 * Returns the known link for the handle, or parses and registers it if the handle is a link handle.
	 */
	public RoundTripLink getOrParseLink(final String handle) {
		final RoundTripLink link = getLink(handle);
		if (link != null) {
			return link;
		}
		// Handles without the link prefix belong to other content types, so they yield null
		// instead of a parse error.
		if (!handle.startsWith(LINK_PREFIX)) {
			return null;
		}
		try {
			final RoundTripLink parsed = parseLink(handle);
			// Registering the parsed link makes later calls for the same handle return this same
			// instance.
			addLink(parsed);
			return parsed;
		} catch (ParseException e) {
			// A prefixed handle that does not match the pattern is reported as an unchecked
			// IllegalArgumentException that carries the ParseException.
			throw new IllegalArgumentException("Invalid handle: " + handle, e);
		}
	}
	
	protected RoundTripLink parseLink(final String handle) throws ParseException {
		final Object[] components = HANDLE_FORMAT.parse(handle);
		// Component order follows the pattern's placeholders: source type and handle, link type,
		// then target type and handle.
		final String sourceContentType = (String)components[0];
		final String sourceHandle = (String)components[1];
		final String linkType = (String)components[2];
		final String targetContentType = (String)components[3];
		final String targetHandle = (String)components[4];
		return new RoundTripLink(sourceHandle, sourceContentType, targetHandle, targetContentType, linkType, context);
	}
	
	public RoundTripLink getLinkBetween(final String sourceHandle, final String targetHandle) {
		final IInteractionElement source = context.get(sourceHandle);
		final IInteractionElement target = context.get(targetHandle);
		return source == null || target == null ? null : findLink(source, target);
	}
	
	public RoundTripLink findLink(final IInteractionElement source, final IInteractionElement target) {
		return findLink(source.getHandleIdentifier(), source.getContentType(), target.getHandleIdentifier(), target.getContentType());
	}
	
	public RoundTripLink findLink(final String sourceHandle, final String sourceContentType, final String targetHandle, final String targetContentType) {
		// Each processor's bridge id is tried as the link type, with both ends looked up in the
		// context again, and the first processor whose link is indexed wins; null if none matches.
		for (final LinkBridge processor : LinkingManager.getInstance().getProcessors()) {
			final RoundTripLink link = findLink(sourceHandle, targetHandle, processor.getBridgeId());
			if (link != null) {
				return link;
			}
		}
		return null;
	}
	
	public RoundTripLink findLink(final String sourceHandle, final String targetHandle, final String linkType) {
		final IInteractionElement source = context.get(sourceHandle);
		final IInteractionElement target = context.get(targetHandle);
		// Either end missing from the context gives null without consulting the maps.
		return source == null || target == null ? null : findLink(source, target, linkType);
	}
	
	public RoundTripLink findLink(final IInteractionElement source, final IInteractionElement target, final String linkType) {
		return findLink(source.getHandleIdentifier(), source.getContentType(), target.getHandleIdentifier(), target.getContentType(), linkType);
	}
	
	public RoundTripLink findLink(final String sourceHandle, final String sourceContentType, final String targetHandle, final String targetContentType, final String linkType) {
		return getLink(buildHandle(sourceHandle, sourceContentType, targetHandle, targetContentType, linkType));
	}
	
	public List<RoundTripLink> getOutgoingLinks(final String handle) {
		final IInteractionElement element = context.get(handle);
		// An element missing from the context gives null here, whereas the overload that takes a
		// content type returns an empty list.
		return element == null ? null : getOutgoingLinks(element);
	}
	
	
	public List<RoundTripLink> getOutgoingLinks(final String handle, final String contentType) {
		return getLinkList(buildEndKey(SOURCE_PREFIX, handle, contentType));
	}
	
	/**
	 * The prefix keeps a link's source and target keys apart even when both ends are the same
	 * element.
	 */
	private static String buildEndKey(final String prefix, final String handle, final String contentType) {
		return prefix + contentType + ":" + handle;
	}
	
	public List<RoundTripLink> getOutgoingLinks(final IInteractionElement element) {
		return getOutgoingLinks(element.getHandleIdentifier(), element.getContentType());
	}
	
	public List<RoundTripLink> getIncomingLinks(final String handle) {
		final IInteractionElement element = context.get(handle);
		return element == null ? null : getIncomingLinks(element);
	}

	public List<RoundTripLink> getIncomingLinks(final String handle, final String contentType) {
		return getLinkList(buildEndKey(TARGET_PREFIX, handle, contentType));
	}
	
	public List<RoundTripLink> getIncomingLinks(final IInteractionElement element) {
		return getIncomingLinks(element.getHandleIdentifier(), element.getContentType());
	}

	public IInteractionContext getContext() {
		return context;
	}
	
	private List<RoundTripLink> getLinkList(final String key) {
		final List<RoundTripLink> list = linksByEnd == null ? null : linksByEnd.get(key);
		// The result is a read-only view of the indexed list, not a copy, so later adds and
		// removes for the same end show through it.
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}
	
	public static String buildHandle(final String sourceHandle, final String sourceContentType,
			final String targetHandle, final String targetContentType, final String linkType) {
		// Arguments are passed in placeholder order, which differs from this method's parameter
		// order.
		return HANDLE_FORMAT.format(new Object[] { sourceContentType, sourceHandle, linkType, targetContentType, targetHandle });
	}
	
	public static String buildHandle(final IInteractionElement src, final IInteractionElement target, final String linkType) {
		return buildHandle(src.getHandleIdentifier(), src.getContentType(),
				target.getHandleIdentifier(), target.getContentType(), linkType);
	}
}
