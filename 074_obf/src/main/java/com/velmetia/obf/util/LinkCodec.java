package com.velmetia.obf.util;

import com.velmetia.linking.LinkTuple;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkRange;
import com.velmetia.linking.Messages;

/**
 * Parsing and generating objects to and from string link representation.
 */
public class LinkCodec {

	/**
	 * Besides valid endpoints, each endpoint must list this link back; parseLink sets that up,
	 * links built by hand need addLink on both ends.
	 */
	public static boolean isValid(final LinkTuple link) {
		boolean valid = false;
		if (link != null) {
			valid = isEndpointValid(link.getSourceEnd()) && isEndpointValid(link.getTargetEnd());
			valid = valid && link.getSourceEnd().getLinks().contains(link) && link.getTargetEnd().getLinks().contains(link);
		}
		return valid;
	}

	/**
	 * Only type and path are required; the fragment may be null.
	 */
	public static boolean isEndpointValid(final LinkEnd end) {
		boolean valid = false;
		if (end != null && end.getType() != null && end.getPath() != null) {
			valid = true;
			if (end.getType() == ElementType.SOURCE) {
				if (end instanceof LinkRange) {
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * Parses a String representation previously generated using
	 * {@link #formatLink(Link)} to create a link with two endpoints, each
	 * referencing the link back.
	 * 
	 * @param rawLink the raw string to parse, encoding the endpoint definitions
	 * @return the parsed {@link Link} or null, if the string is null or empty.
	 * @throws IllegalArgumentException thrown, if the string is malformed or
	 * an endpoint has an unsupported category.
	 * 
	 * @see #parseEndpoint(String)
	 * @see #formatLink(Link)
	 */
	public static LinkTuple parseLink(final String rawLink)
			throws IllegalArgumentException {
		LinkTuple link = null;
		// Null or empty input yields null instead of an exception.
		if (rawLink != null && rawLink.length() > 0) {
			try {
				link = new LinkTuple();
				/**
				 * separator
				 */
				final String s = "§";
				// Splits at the first § only. Without one, indexOf gives -1, substring throws, and
				// the catch below reports it as IllegalArgumentException.
				int separatorPos = rawLink.indexOf(s);
				/**
				 * first part
				 */
				String firstPart = rawLink.substring(0, separatorPos);
				/**
				 * second part
				 */
				String secondPart = rawLink.substring(separatorPos + 1);
				/**
				 * first endpoint
				 */
				LinkEnd first = parseEndpoint(firstPart);
				/**
				 * second endpoint
				 */
				LinkEnd second = parseEndpoint(secondPart);
				if (first == null || second == null) {
					throw new IllegalArgumentException(Messages.LinkParserUtil_0);
				}
				/*
				 * Set both endpoints of the link.
				 */
				link.setSourceEnd(first);
				link.setTargetEnd(second);
				/**
				 * Add every backward reference
				 */
				first.addLink(link);
				// These back references are what isValid checks; without them formatLink returns
				// an empty string for this link.
				second.addLink(link);
			} catch (IndexOutOfBoundsException e) {
				/**
				 * Map to IllegalArgumentException.
				 */
				throw new IllegalArgumentException(
						Messages.LinkParserUtil_0, e);
			}
		}
		/**
		 * Return the link.
		 */
		return link;
	}

	/**
	 * Parses String content to {@link LinkEnd} object.
	 * 
	 * @param rawLink the string representation to parse
	 * @return the parsed {@link LinkEnd} representation or null, if the string
	 * is null or empty
	 * @throws IllegalArgumentException thrown, if the category of the endpoint
	 * is not supported.
	 */
	public static LinkEnd parseEndpoint(final String rawLink)
			throws IllegalArgumentException {
		String s = rawLink;
		/*
		 * Return null for a null or empty input.
		 */
		if (s == null || s.length() <= 0) {
			return null;
		}
		/*
		 * Extract the category prefix up to the first separator.
		 */
		int beginIndex = 0;
		// Without any # this throws StringIndexOutOfBoundsException, which parseLink maps to
		// IllegalArgumentException.
		int endIndex = s.indexOf("#", beginIndex);
		String prefix = s.substring(beginIndex, endIndex);
		/*
		 * Handle the type.
		 */
		ElementType type = ElementType.fromString(prefix);
		int arrayPos;
		LinkEnd link;
		// The offsets below assume the prefix is exactly the label, so arrayPos lands on the first
		// #.
		switch (type) {
			case SOURCE:
				// Only path and fragment are read from the string, even for a range.
				link = new LinkRange();
				link.setType(ElementType.SOURCE);
				arrayPos = ElementType.SOURCE.getValue().length();
				break;
			case DOCUMENT:
				link = new LinkEnd();
				link.setType(ElementType.DOCUMENT);
				arrayPos = ElementType.DOCUMENT.getValue().length();
				break;
			case MODEL:
				link = new LinkEnd();
				link.setType(ElementType.MODEL);
				arrayPos = ElementType.MODEL.getValue().length();
				break;
			case TEMPLATE:
				link = new LinkEnd();
				link.setType(ElementType.TEMPLATE);
				arrayPos = ElementType.TEMPLATE.getValue().length();
				break;
			default:
				// Any other category, DIAGRAM included, is rejected.
				throw new IllegalArgumentException(
						new StringBuilder("Unsupported link category: ").append(
								prefix).toString());

		}
		/*
		 * Find the separator following the path.
		 */
		int nameIndex = s.indexOf("#", arrayPos + 1);
		/*
		 * Without a further separator the path runs to the end.
		 */
		if (nameIndex == -1) {
			nameIndex = s.length();
		}
		/*
		 * Extract the path, as contained in the link.
		 */
		link.setPath(s.substring(arrayPos + 1, nameIndex));
		/*
		 * Check whether a fragment follows the path.
		 */
		if (nameIndex < s.length()) {
			// The path stops at the first # after it, so it cannot contain one; the fragment may.
			// Example: with label X, X#a/b#f gives arrayPos 1, nameIndex 5, path a/b, fragment f.
			// A closing # after the fragment, as formatEndpoint writes it, is not part of it.
			int fragEnd = s.endsWith("#") ? Math.max(nameIndex + 1, s.length() - 1) : s.length();
			String elementName = s.substring(nameIndex + 1, fragEnd);
			link.setFragment(elementName);
		}
		/**
		 * Build and return the endpoint.
		 */
		return link;
	}

	/**
	 * Creates the string representation of the {@link Link}, as read by
	 * {@link #parseLink(String)}.
	 * 
	 * @param link link object, whose endpoints will be formatted.
	 * @return string representation of the link, empty if the link is not valid.
	 */
	public static String formatLink(final LinkTuple link) {
		/**
		 * A StringBuilder that contains the result.
		 */
		StringBuilder builder = new StringBuilder();
		if (link != null && isValid(link)) {
			builder.append(formatEndpoint(link.getSourceEnd()));
			/**
			 * Separator between the endpoints.
			 */
			builder.append("§");
			// The § is not escaped, so the first endpoint must not contain one; parseLink splits
			// at the first §.
			builder.append(formatEndpoint(link.getTargetEnd()));
		}
		/**
		 * Returns the string.
		 */
		return builder.toString();
	}

	/**
	 * Creates the string representation of the endpoint.
	 * 
	 * @param endpoint The endpoint object to format.
	 * @return string representation of the endpoint, empty if the endpoint is
	 * not valid.
	 */
	public static String formatEndpoint(final LinkEnd endpoint) {
		/**
		 * A StringBuilder that contains the result.
		 */
		StringBuilder builder = new StringBuilder();
		// Writes label#path#fragment#, or label#path when the fragment is null.
		if (endpoint != null && isEndpointValid(endpoint)) {
			/**
			 * Adding the endpoints category.
			 */
			builder.append(endpoint.getType().getValue());
			/**
			 * Separator #.
			 */
			builder.append("#");
			/**
			 * Adding the endpoints path.
			 */
			builder.append(endpoint.getPath());
			if (endpoint.getFragment() != null) {
				/**
				 * Separator #.
				 */
				builder.append("#");
				/**
				 * Adding the endpoints fragment.
				 */
				builder.append(endpoint.getFragment());
				/**
				 * Separator #.
				 */
				builder.append("#");
			}
		}
		/**
		 * Returns the string.
		 */
		return builder.toString();
	}
}
