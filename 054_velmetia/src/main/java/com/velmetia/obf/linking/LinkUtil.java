package com.velmetia.obf.linking;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.linking.LinkTuple;
import com.velmetia.linking.Messages;

public class LinkUtil {
	
	/**
	 * Determines whether a link is valid - this means 
	 * it connects two endpoints.
	 *  
	 * @param link the {@link LinkTuple} to be verified
	 * 
	 * @return whether the {@link LinkTuple} is ready for use
	 */
	public static boolean isValid(LinkTuple link) {
		boolean isValid = true;
		
		// Both ends must list this tuple among their links, as parseLink registers it. A tuple
		// known to only one side is invalid.
		if (link == null ||
			!isValidEndpoint(link.getSourceEnd()) ||
			!isValidEndpoint(link.getTargetEnd()) ||
			!link.getSourceEnd().getLinks().contains(link) ||
			!link.getTargetEnd().getLinks().contains(link)) {
			// basic checks failed --> invalid
			isValid = false;
		}
		
		return isValid;
	}
	
	/**
	 * Determines whether an endpoint of a link is valid at least, 
	 * a link-endpoint is valid if it holds file information.
	 * 
	 * @param endpoint the {@link LinkEnd} to be checked
	 * @return true if the endpoint holds plausible data; otherwise false
	 */
	public static boolean isValidEndpoint(LinkEnd endpoint) {
		boolean isValid = true;
		
		// Only type and path are required; the fragment may be null.
		if (endpoint == null || 
			endpoint.getType() == null ||
			endpoint.getPath() == null) {
			// obvious check as basis for later validations
			isValid = false;
		}
		else if (endpoint.getType() == ElementType.SOURCE) {
			if (!(endpoint instanceof LinkRange)) {
				// a source endpoint is expected to be a LinkRange; not treated as invalid
			}
		}
		
		return isValid;
	}
		
	/**
	 * Parses a link from its String representation
	 * 
	 * @param link a {@link String} representation of the link
	 * 
	 * @return the representing {@link LinkTuple}
	 * 
	 * @throws IllegalArgumentException in case the link-format is corrupt
	 */
	public static LinkTuple parseLink(String link) throws IllegalArgumentException {
		LinkTuple linkInfo = null;
		
		// parse link info and register references on both ends
		if (link != null && link.length() > 0) {
			try {
				linkInfo = new LinkTuple();
				
				// split link data at "§"
				int colonIndex = link.indexOf("\u00a7");
				String strEndA = link.substring(0, colonIndex);
				String strEndB = link.substring(colonIndex + 1);
				LinkEnd endA = parseEndpoint(strEndA);
				LinkEnd endB = parseEndpoint(strEndB);
				if (endA == null || endB == null) {
					throw new IllegalArgumentException(Messages.LinkParserUtil_0);
				}
				
				linkInfo.setSourceEnd(endA);
				linkInfo.setTargetEnd(endB);
				
				// connect to endpoints
				endA.addLink(linkInfo);
				endB.addLink(linkInfo);
			}
			catch (IndexOutOfBoundsException ex) {
				throw new IllegalArgumentException(Messages.LinkParserUtil_0, ex);
			}
		}
		
		return linkInfo;
	}

	/**
	 * Parses a single link-endpoint
	 * 
	 * @param endpoint a {@link String} containing the endpoint data
	 * @return the {@link LinkEnd} representing the endpoint data
	 * @throws IllegalArgumentException in case the link-format is corrupt
	 */
	public static LinkEnd parseEndpoint(String endpoint) throws IllegalArgumentException {
		LinkEnd endpointEnd = null;
		
		if (endpoint != null && endpoint.length() > 0) {
			int prevIndex = 0; // required for later substring()-call
			// Without any '#', indexOf gives -1 and substring(0, -1) throws an
			// IndexOutOfBoundsException subclass, which parseLink converts.
			int nextSepIndex = endpoint.indexOf("#", prevIndex);
			ElementType elementType = null;
			int elemEnd = 0;
			LinkEnd parsedInfo = null;
			String elementTypeStr = endpoint.substring(prevIndex, nextSepIndex);
			
			// distinguish different link-types and initialize the appropriate LinkInfo-classes
			elementType = ElementType.fromString(elementTypeStr);
			
			switch (elementType) {
				case SOURCE:
					parsedInfo = new LinkRange();
					parsedInfo.setType(ElementType.SOURCE);
					// elemEnd is the length of the canonical type value, not of the parsed token,
					// so the first '#' is assumed to sit right after that value. For a 3-character
					// value, "abc#a/b#f" gives elemEnd 3, path "a/b" and fragment "f".
					elemEnd = ElementType.SOURCE.getValue().length();
					break;
				case MODEL:
					parsedInfo = new LinkEnd();
					parsedInfo.setType(ElementType.MODEL);
					elemEnd = ElementType.MODEL.getValue().length();
					break;
				case TEMPLATE:
					parsedInfo = new LinkEnd();
					parsedInfo.setType(ElementType.TEMPLATE);
					elemEnd = ElementType.TEMPLATE.getValue().length();
					break;
				case DOCUMENT:
					parsedInfo = new LinkEnd();
					parsedInfo.setType(ElementType.DOCUMENT);
					elemEnd = ElementType.DOCUMENT.getValue().length();
					break;
				default:
					throw new IllegalArgumentException("Unsupported link category: " + elementTypeStr); //$NON-NLS-1$
			}
			
			// extract the rest of info for the current line (specifically file-ref and fragment for parsedInfo)
			nextSepIndex = endpoint.indexOf("#", elemEnd + 1);
			
			// The path cannot contain '#'. Everything after the second '#' becomes the fragment,
			// including any further '#' characters except a closing one.
			if (nextSepIndex == -1) {
				// no addtional info --> read until end
				nextSepIndex = endpoint.length();
			}
			
			parsedInfo.setPath(endpoint.substring(elemEnd + 1, nextSepIndex));
			
			// Input ending right after the path leaves the fragment unset.
			if (nextSepIndex < endpoint.length()) {
				// extract the fragment
				int fragEnd = endpoint.endsWith("#") ? Math.max(nextSepIndex + 1, endpoint.length() - 1) : endpoint.length();
				parsedInfo.setFragment(endpoint.substring(nextSepIndex + 1, fragEnd));
			}
			
			// finally link the newly parsed info
			endpointEnd = parsedInfo;
		}
		
		return endpointEnd;
	}	
	
	/**
	 * Utility method obtaining the concatenated String-representation of a {@link LinkTuple}.
	 * 
	 * @param link the link which shall be formatted in the link-form
	 * @return the String representation of the link
	 */
	public static String formatLink(LinkTuple link) {
		StringBuilder buf = new StringBuilder();
		
		// A null or invalid link yields an empty string, never null.
		if (link != null && isValid(link)) {
			// capture both line-infos
			buf.append(formatEndpoint(link.getSourceEnd()));
			buf.append("\u00a7");
			buf.append(formatEndpoint(link.getTargetEnd()));
		}
		
		return buf.toString();
	}	
	
	/**
	 * Utility method obtaining the concatenated String-representation of a link-endpoint
	 * 
	 * @param endpoint the endpoint which shall be formatted in the link-form
	 * @return the String representation of the link
	 */
	public static String formatEndpoint(LinkEnd endpoint) {
		StringBuilder buf = new StringBuilder();
		
		// Output has the form type#path#fragment#. A null fragment is written as type#path
		// without further separators.
		if (endpoint != null && isValidEndpoint(endpoint)) {
			buf.append(endpoint.getType().getValue());
			buf.append("#");
			buf.append(endpoint.getPath());
			if (endpoint.getFragment() != null) {
				buf.append("#");
				buf.append(endpoint.getFragment());
				buf.append("#");
			}
		}
		
		return buf.toString();
	}
}
