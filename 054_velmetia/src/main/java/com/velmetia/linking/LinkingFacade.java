package com.velmetia.linking;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Linking service facade that offers basic access to the linking framework.
 * <p>
 * To access the linking facade, utilize the <i>LinkingPlugin</i>
 * which can return its linking service facade instance:
 * 
 * <pre>
 * LinkingFacade facade = LinkingPlugin.getInstance().getFacade();
 * </pre>
 * 
 */
public interface LinkingFacade {

	/**
	 * Creates a new link end instance.
	 * 
	 * @param root
	 *            The resource of the model that should be linked.
	 * @param type
	 *            The type of element this link end will point to.
	 * @param path
	 *            The path to the resource.
	 * @param fragment
	 *            The unique identifier of an element inside the resource.
	 * @return The LinkEnd object.
	 */
	public LinkEnd createEnd(Resource root, ElementType type, String path, String fragment);

	/**
	 * Creates a new link end range instance.
	 * 
	 * @param root
	 *            The resource of the model that is being linked.
	 * @param type
	 *            The type of element this link end will point to.
	 * @param path
	 *            The path to the resource.
	 * @param start
	 *            The start offset inside the source element that should be linked.
	 * @param end
	 *            The end offset inside the source element that should be linked.
	 * @return The link end object.
	 */
	LinkEnd createRangeEnd(Resource root, ElementType type, String path, int start, int end);

	/**
	 * Registers a collection for a specific type id
	 * 
	 * @param collectionTypeID
	 *            The id representing the collection type.
	 * @param collection
	 *            The collection to register.
	 */
	public void registerCollection(String collectionTypeID, Collection<?> collection);

	/**
	 * Checks if two end objects are linked.
	 * 
	 * @param end1
	 *            The first end to check.
	 * @param end2
	 *            The other end to check.
	 * @return <b>true</b> if the two end objects are linked, otherwise <b>false</b>.
	 */
	public boolean areLinked(LinkEnd end1, LinkEnd end2);

	/**
	 * Removes the links for the element with the given id.
	 */
	void removeLinksFor(String elementID);

	/**
	 * Removes a link end that is no longer needed.
	 * 
	 * @param end
	 *            The link end to remove.
	 */
	public void removeEnd(LinkEnd end);

	/**
	 * Resolves a link end with the provided referenced object.
	 */
	public LinkEnd resolveEnd(Object referencedObject);

	/**
	 * Creates a new tuple object without saving.
	 * 
	 * @param resource
	 *            Resource that will contain the saved tuple.
	 * @param end1
	 *            The first element of the tuple.
	 * @param end2
	 *            The second element of the tuple.
	 * @return The LinkTuple object.
	 */
	public LinkTuple createLink(Resource resource, LinkEnd end1, LinkEnd end2);

	/**
	 * Finds a link in a given resource.
	 * 
	 * @param resource
	 *            Resource containing two links ends.
	 * @param end1
	 *            The first element of the tuple.
	 * @param end2
	 *            The second element of the tuple.
	 * @return The LinkTuple object.
	 */
	public LinkTuple findLink(Resource resource, LinkEnd end1, LinkEnd end2);

	/**
	 * Refreshes links based on references within elements
	 * 
	 * @param resource
	 *            Resource containing link ends.
	 * @param linkEndFragments
	 *            A set of fragments of link ends to consider.
	 */
	public void refreshLinks(Resource resource, Set<String> linkEndFragments);

	/**
	 * Gets the linked ends for a given link end
	 * 
	 * @param linkEnd
	 *            The link end to consider.
	 * @return A collection of linked link ends.
	 */
	public List<LinkEnd> getLinkedEnds(LinkEnd linkEnd);
}
