package com.velmetia.obf.linking;

import com.velmetia.linking.LinkTuple;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Holds the link ends of a resource, grouped by resource path and indexed by
 * fragment ID, together with the links between them.
 */
public class LinkStore implements Serializable {

	private static final long serialVersionUID = 1565728881488409268L;

	/**
	 * The URI of the resource linked with this store.
	 */
	private String resourceUri;	
	
	/**
	 * Link ends grouped by resource path.
	 */
	private final Map<String,Collection<LinkEnd>> linksByPath = new LinkedHashMap<String,Collection<LinkEnd>>(10000);
			
	/**
	 * @returns Map of {link ranges,tuple ends} grouped by resource path
	 */
	public Map<String,Collection<LinkEnd>> getLinksByPath(){
		// The live map is returned, so changes made by callers alter this store directly.
		return linksByPath;
	}
	
	/**
	 * Tuple ends indexed by their fragment ID.
	 */
	private final Map<String,LinkEnd> endsById = new LinkedHashMap<String,LinkEnd>(10000);
	
	/**
	 * @returns Map of {fragment ID,tuple ends}
	 */
	public Map<String,LinkEnd> getEndsById(){
		return endsById;
	}
	
	/**
	 * @return The URI of the resource linked with this store.
	 */
	public String getResourceUri() {
		return resourceUri;
	}

	/**
	 * @param resourceUri
	 *            The URI of the resource linked with this store.
	 */
	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}
	
	/**
	 * Get an existing range end or create a new one.
	 */
	public LinkRange getOrCreateLink(ElementType category,String path,int start,int end,boolean create){
		
		Collection<LinkEnd> rangesWithinPath = null;
		
		rangesWithinPath = linksByPath.get(path);
		// The path bucket is stored only when create is true, so a plain lookup leaves no empty set
		// behind.
		if(rangesWithinPath==null){
			rangesWithinPath = new LinkedHashSet<LinkEnd>();
			if(create){
				linksByPath.put(path,rangesWithinPath);
			}
		}
		
		LinkRange result = null;
		// A match needs the same category and exactly the same start and end. Tuple ends under the
		// same path are skipped. The scan is linear in the number of ends under the path.
		for(LinkEnd range:rangesWithinPath){
			if(range instanceof LinkRange){
				LinkRange candidate = (LinkRange)range;
				if(candidate.getType()==category && (candidate.getStart()==start) && (candidate.getEnd()==end)){
					result = candidate;
					break;
				}
			}
		}
		
		if(result==null && create){
			result = new LinkRange();
			result.setType(category);
			result.setPath(path);
			result.setStart(start);
			result.setEnd(end);
			rangesWithinPath.add(result);
		}
		
		return result;
	}

	/**
	 * Get an existing tuple end or create a new one.
	 * @param category Category
	 * @param path The path of the resource this points to
	 * @param name ID of the tuple end / name
	 * @param create <code>true</code> if the <code>LinkEnd</code> can be created
	 */
	public LinkEnd getOrCreateTupleEnd(ElementType category,String path,String name,boolean create){

		LinkEnd result = null;
		
		// Lookup is by name alone. Category and path only matter when creating, so an existing end
		// with another category or path is returned as it is.
		result = endsById.get(name);
		if(result==null && create){
			result = new LinkEnd();
			result.setType(category);
			result.setPath(path);
			result.setFragment(name);
			endsById.put(name,result);
			// register with path too
			Collection<LinkEnd> fragmentsWithinPath = linksByPath.get(path);
			// New tuple ends go into both indexes so that path queries find them too.
			if(fragmentsWithinPath==null){
				fragmentsWithinPath = new LinkedHashSet<LinkEnd>();
				linksByPath.put(path,fragmentsWithinPath);
			}
			fragmentsWithinPath.add(result);
		}
		
		return result;
	}
	
	// register a link (may insert either two code ranges or tuple ends or mixed)
	public LinkTuple register(LinkTuple link){
		
		// An invalid link is returned unchanged and neither index is touched.
		if(LinkUtil.isValid(link)){
		
			LinkEnd first = link.getSourceEnd();
			LinkEnd second = link.getTargetEnd();
			
			addToMap(first,first.getPath(),linksByPath);
			addToMap(second,second.getPath(),linksByPath);
			
			// only ends that are not code ranges are indexed by fragment ID
			if(!(first instanceof LinkRange)){
				// A later end with the same fragment ID replaces the earlier entry in endsById.
				endsById.put(first.getFragment(),first);
			}
			
			if(!(second instanceof LinkRange)){
				endsById.put(second.getFragment(),second);
			}
		}
		
		return link;
	}
	
	// remove entries identified by their fragment IDs
	public void removeEnds(Collection<String> ids){
		// this will consume tuple ends only
		Collection<LinkEnd> withLinks = new ArrayList<LinkEnd>();
		// Unknown IDs are skipped. A found end leaves the path index too, while its path and hash
		// are still set (disposing clears them), so that no disposed end stays listed under its path.
		for(String id:ids){
			LinkEnd end = endsById.get(id);
			if(end!=null){
				withLinks.add(end);
				linksByPath.get(end.getPath()).remove(end);
			}
		}
		for(String id:ids){
			endsById.remove(id);
		}
		disposeTuples(withLinks);
	}
	
	// fully dispose both the ends and their associated links, if unreferenced
	private void disposeTuples(Collection<LinkEnd> tupleEnds){
		
		// Null or empty input disposes nothing.
		if(tupleEnds==null || tupleEnds.isEmpty()){
			return;
		}
		
		Collection<LinkEnd> unreferencedTupleEnds = new LinkedHashSet<LinkEnd>();
		Collection<LinkTuple> tupleLinks = new LinkedHashSet<LinkTuple>();
		
		// Links and opposite ends are all collected first, so no link is disposed while an end's
		// link collection is still being iterated.
		for(LinkEnd tupleEnd:tupleEnds){
			for(LinkTuple link:tupleEnd.getLinks()){
				tupleLinks.add(link);
				LinkEnd otherEnd = link.getOpposite(tupleEnd);
				unreferencedTupleEnds.add(otherEnd);
			}
		}
		
		for(LinkTuple tupleLink:tupleLinks){
			tupleLink.dispose();
		}
		
		for(LinkEnd tupleEnd:tupleEnds){
			// Once every collected link is disposed, each given end must have no links left.
			// Otherwise disposal stops with an exception and later ends stay undisposed.
			if(tupleEnd.hasLinks()){
				throw new IllegalStateException("The link tuple of this tuple end has not been disposed properly");
			}
			tupleEnd.dispose();
		}
		
		// An opposite end is disposed only if no other link still holds it.
		for(LinkEnd unreferencedTupleEnd:unreferencedTupleEnds){
			if(!unreferencedTupleEnd.hasLinks()){
				unreferencedTupleEnd.dispose();
			}
		}
		
		// This clears the caller's collection; removeEnds passes its own local list.
		tupleEnds.clear();
		
	}
	

	public void clear(){
		linksByPath.clear();
		endsById.clear();
	}
	
	private void addToMap(LinkEnd range,String key,Map<String,Collection<LinkEnd>> map){
		Collection<LinkEnd> rangesWithinKey = map.get(range.getPath());
		if(rangesWithinKey==null){
			rangesWithinKey = new LinkedHashSet<LinkEnd>();
			map.put(key,rangesWithinKey);
		}
		rangesWithinKey.add(range);
	}
	
	/**
	 * Computes the link ends that are directly linked to the given end, i.e.
	 * the opposite ends of the links of all matching ends in this store.
	 * 
	 * @param tupleEnd
	 *            The tuple end to compute linked ends for
	 * @return Either linked objects or an empty list
	 */
	public Collection<LinkEnd> getLinkedTuples(LinkEnd tupleEnd){
		return getLinkedTuplesInCategory(tupleEnd,null);
	}
	
	/**
	 * Like "getLinkedTuple(LinkEnd) but just knocks out those related
	 * instances that are not of the specified category.
	 * @param tupleEnd The end to get relations for
	 * @param ignoreOthers ElementType to searched for
	 */
	public Collection<LinkEnd> getLinkedTuplesInCategory(LinkEnd tupleEnd,ElementType ignoreOthers){
		
		// An invalid end gives an empty list, never null.
		if(LinkUtil.isValidEndpoint(tupleEnd)){
			// get related tuple ends
			if(tupleEnd instanceof LinkRange){
				LinkRange linkRange = (LinkRange)tupleEnd;
				return findLinkedTuples(linkRange.getPath(), linkRange.getStart(), linkRange.getEnd(), ignoreOthers);
			}
			else{
				return findTuplesByPathAndName(tupleEnd.getPath(), tupleEnd.getFragment(), ignoreOthers);
			}
		}
		
		return Collections.emptyList();
	}

	public Collection<LinkEnd> findLinkedTuples(String path,int start,int end,ElementType ignoreOthers){
						
		// A store with no paths at all returns empty without any lookup.
		if((path == null) || (path.length()==0) || linksByPath.isEmpty()){
			return Collections.emptyList();	
		}
		
		// Compute relations
		Collection<LinkEnd> candidates = linksByPath.get(path);				
		if(candidates!=null){
			Collection<LinkEnd> directRelations = new LinkedHashSet<LinkEnd>();
			for(LinkEnd candidate:candidates){
				if(candidate instanceof LinkRange){
					LinkRange candidateRange = (LinkRange)candidate;
					// Disposed ranges are skipped. A range matches when it contains the start
					// offset.
					if((!candidateRange.isDisposed()) && candidateRange.contains(start)){
						directRelations.add(candidate);
					}
				}
			}
			
			// Resolve against opposites
			return resolveOpposites(directRelations,ignoreOthers);
		}
		
		return Collections.emptyList();
	}

	public Collection<LinkEnd> findTuplesByPathAndName(String path,String fragment,ElementType ignoreOthers){
		
		if((path == null) || (path.length()==0)){
			return Collections.emptyList();
		}
		
		Collection<LinkEnd> directRelations = new LinkedHashSet<LinkEnd>();
		Collection<LinkEnd> fragmentsWithinPath = linksByPath.get(path);
		if(fragmentsWithinPath!=null){
			for(LinkEnd candidate:fragmentsWithinPath){
				// A null fragment matches every end under the path, code ranges included.
				if((fragment == null) || fragment.equals(candidate.getFragment())){
					directRelations.add(candidate);
				}
			}
		}
				
		// Resolve against opposites
		return resolveOpposites(directRelations,ignoreOthers);
	}
	
	// Look for next neighbors in the link graph from the set of starting points, filter by category, if specified.
	private Collection<LinkEnd> resolveOpposites(Collection<LinkEnd> directRelations,ElementType ignoreOthers){
		// The LinkedHashSet keeps one copy of an end reached through several links, in first-seen
		// order.
		Collection<LinkEnd> results = new LinkedHashSet<LinkEnd>();
		for(LinkEnd candidate:directRelations){
			Collection<LinkTuple> candidateTupleLinks = candidate.getLinks();
			for(LinkTuple tupleLink:candidateTupleLinks){
				LinkEnd linked = tupleLink.getOpposite(candidate);
				// A null category means no filtering.
				if((ignoreOthers == null) || (ignoreOthers == linked.getType())){
					results.add(linked);
				}
			}
		}
		
		return results;
	}
	
	public boolean isEmpty(){
		// True only when both indexes are empty.
		return ((linksByPath.isEmpty()) && endsById.isEmpty());
	}
	
}
