package com.velmetia.obf.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.tree.CategoryNode;
import com.velmetia.obf.tree.FileNode;
import com.velmetia.obf.tree.LinkTreeNode;
import com.velmetia.obf.tree.TextNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;
import org.junit.jupiter.api.Test;

class ReferenceSearchResultTest {

	@Test
	void labelCountsTheFoundEndsOfTheTreeAndNoneForAnEmptyTree() {
		LinkEnd element = new LinkEnd();
		element.setFragment("shop::Order");
		ReferenceSearchResult result = (ReferenceSearchResult) new ReferenceSearchQuery(element).getSearchResult();

		// a search that found nothing publishes a tree without categories
		result.setTree(new LinkTreeNode());
		assertEquals("Searching for references of element 'shop::Order' - 0 references", result.getLabel());

		// category, path, then the found ends as leaves
		LinkTreeNode tree = new LinkTreeNode();
		CategoryNode source = new CategoryNode(ElementType.SOURCE);
		tree.addChild(source);
		TextNode path = new TextNode("/shop/src/shop/Order.java");
		source.addChild(path);
		path.addChild(new FileNode(new LinkEnd()));
		path.addChild(new FileNode(new LinkEnd()));
		result.setTree(tree);
		assertEquals("Searching for references of element 'shop::Order' - 2 references", result.getLabel());
	}

	@Test
	void aListenerMayUnregisterWhileItIsNotifiedAndTheOthersAreStillNotified() {
		ReferenceSearchResult result = (ReferenceSearchResult) new ReferenceSearchQuery(new LinkEnd()).getSearchResult();
		List<String> notified = new ArrayList<String>();
		result.addListener(new ISearchResultListener() {
			public void searchResultChanged(SearchResultEvent e) {
				notified.add("page");
				result.removeListener(this);
			}
		});
		result.addListener(e -> notified.add("view"));

		result.setTree(new LinkTreeNode());

		assertEquals(List.of("page", "view"), notified);
	}
}
