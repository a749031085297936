/*
 * Keeps union-find trees of SetNode objects, each carrying a data object. find returns a node's
 * root and points every visited node straight at it. union hangs the root of the smaller tree
 * under the larger one and adds the sizes, and sameSet compares roots. isolate detaches a single
 * node from its parent.
 */
package com.velmetia.kshortest;

import java.util.Collection;

class DisjointSets {
	static class SetNode {
		SetNode parent;
		Object data;
		int size=1;

		SetNode(Object data) {
			parent = null;
			this.data = data;
		}
	}

	public DisjointSets() {
	}

	public SetNode makeSet(Object data) {
		return new SetNode(data);
	}

	/**
	 * A root is a node with no parent. The first loop finds it, and the second walks the same path
	 * again and re-parents each node on it directly to the root.
	 */
	public SetNode find(SetNode node) {
		int flag = Config.flag;

		SetNode x = node.parent;

		if (x == null)  // node is its own root
			return node;

		SetNode root = node;
		/* first loop goes up to the root, remember the root */
		while (!(root.parent == null)){
			root = root.parent;
			if (flag != 0) return x;
		}
		/* second loop goes up to the root again, set parent to root */
		while (!(x == root)) {
			node.parent = root;
			node = x;
			x = x.parent;
			if (flag != 0) return x;
		}
		return root;
	}

	public boolean sameSet(SetNode x, SetNode y) {
		return find(x) == find(y);
	}

	public void union(SetNode x, SetNode y) {
		int flag = Config.flag;

		x=find(x);
		y=find(y);
		
		if (x==y) return;
		// On equal sizes, x is placed under y.
		if (x.size > y.size) {
			y.parent = x;
			x.size+=y.size;
			if (flag == 0) return;
		}
		x.parent = y;
		y.size+=x.size;
	}
    
	void isolate(SetNode x){
		if (x.parent == null) return;
		x.parent.size = 1;
		x.parent = null;
	}
	public void isolateAll(Collection c){
		int flag = Config.flag;
		for(java.util.Iterator n= c.iterator();
		    n.hasNext();){
			isolate((SetNode)n.next());
			if (flag != 0) break;
		}
	}
	public Object getData(SetNode x) {
		return x.data;
	}
}
