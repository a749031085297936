package com.velmetia.search.references;

import com.velmetia.obf.link.LinkCategory;
import com.velmetia.obf.link.Link;
import com.velmetia.obf.link.ServiceLocator;
import com.velmetia.obf.results.CategoryNode;
import com.velmetia.obf.results.PathNode;
import com.velmetia.obf.results.ReferenceMatch;
import com.velmetia.obf.results.ReferenceSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Finds links that reference the given link. Results form a tree of category, then path, then
 * link, in the order the cache returns them.
 */
public class ReferenceSearchQuery implements ISearchQuery {

	private String label;

	private final Link element;

	private ReferenceSearchResult result;

	public ReferenceSearchQuery(Link element) {
		this.element = element;
		this.result = new ReferenceSearchResult(this);
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// Two units of work: one for the cache lookup and one for building the tree.
		SubMonitor monitor2 = SubMonitor.convert(monitor, 2);
		monitor2.setTaskName("Searching for references");

		Collection<Link> referencedLinks = ServiceLocator.getDefault().getLinkCache().findReferences(element);
		monitor2.worked(1);

		// Fires DELETE for the previous set before the new tree exists, so views drop stale
		// results on a rerun.
		result.clear();

		ReferenceSet set = new ReferenceSet();
		// The linked maps keep categories and paths in first-seen order. The set drops repeated
		// links within one path according to Link equality.
		Map<LinkCategory, Map<String, Set<Link>>> map = new LinkedHashMap<LinkCategory, Map<String,Set<Link>>>();
		for (Link link : referencedLinks) {
			LinkCategory category = link.getCategory();
			
			Map<String, Set<Link>> categoryMap = map.get(category);
			if (categoryMap == null) {
				categoryMap = new LinkedHashMap<String, Set<Link>>();
				map.put(category, categoryMap);
			}
			
			String path = link.getPath();
			Set<Link> links = categoryMap.get(path);
			if (links == null) {
				links = new LinkedHashSet<Link>();
				categoryMap.put(path, links);
			}
			
			links.add(link);
		}
		
		for (LinkCategory category : map.keySet()) {
			CategoryNode categoryNode = new CategoryNode(category);
			set.addChild(categoryNode);
			
			Map<String, Set<Link>> categoryMap = map.get(category);
			for (String path : categoryMap.keySet()) {
				PathNode pathNode = new PathNode(path);
				categoryNode.addChild(pathNode);
				
				Set<Link> links = categoryMap.get(path);
				for (Link link : links) {
					ReferenceMatch match = new ReferenceMatch(link);
					pathNode.addChild(match);
				}
			}
		}
		
		// Only the finished tree is published, so listeners receive a single ADD event.
		result.setReferences(set);
		monitor2.worked(1);

		monitor2.done();
		return Status.OK_STATUS;
	}

	@Override
	public String getLabel() {
		// Built once and cached. The element is final, so the label stays valid across reruns.
		if (label == null) {
			label = "Searching for references of element '" + element.getInternalLocation() + "'";
		}
		return label;
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public ISearchResult getSearchResult() {
		return result;
	}

}
