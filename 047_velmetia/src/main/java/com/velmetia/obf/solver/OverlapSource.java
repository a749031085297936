/*
 * Operations on a collection of rectangle nodes: bulk accept, single add and remove, emptiness,
 * bounds and tolerance-based expansion.
 */
package com.velmetia.obf.solver;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

interface OverlapSource
{
    public void accept(NodeList nodes);
    public void addRect(Node r);
    public void removeRect(Node r);
    public boolean isEmpty();
    public Node getBounds();
    public void expand(Node r, double tol);
}
