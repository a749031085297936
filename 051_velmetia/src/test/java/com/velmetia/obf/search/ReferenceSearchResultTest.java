package com.velmetia.obf.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.tree.CategoryNode;
import com.velmetia.obf.tree.FileNode;
import com.velmetia.obf.tree.LinkTreeNode;
import com.velmetia.obf.tree.TextNode;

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
}
