package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.DataProviders;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PartitionGridTest {

	/**
	 * Renumbering the columns (the fixed one among the used ones first, the unused one last) keeps
	 * every node in its cell and gives the cells the indices 0 to n-1 once each.
	 */
	@Test
	void renumberingTheColumnsKeepsTheNodesInTheirCells() {
		Graph g = new Graph();
		PartitionGrid grid = new PartitionGrid(3, 1);
		PartitionCell a = grid.getCell(0), b = grid.getCell(1), c = grid.getCell(2);
		b.setResizable(false);
		Node x = g.createNode(), y = g.createNode(), z = g.createNode();
		g.createEdge(x, y);
		g.createEdge(y, z);
		NodeMap cells = g.createNodeMap();
		cells.set(x, grid.getCellAndRowPartition(0, 0));
		cells.set(y, grid.getCellAndRowPartition(1, 0));
		cells.set(z, grid.getCellAndRowPartition(0, 0));
		g.setDataMap(PartitionGrid.partitionKey, DataProviders.createConstant(grid));
		g.setDataMap(PartitionGrid.partitionCellKey, cells);

		assertSame(grid, PartitionGrid.getPartitionGrid(g));
		grid.applyCellPartitioning(g);

		assertSame(a, ((Partition) cells.get(x)).getCell());
		assertSame(b, ((Partition) cells.get(y)).getCell());
		assertSame(a, ((Partition) cells.get(z)).getCell());
		Set indices = new HashSet();
		for (PartitionCell cell : new PartitionCell[] { a, b, c }) {
			indices.add(cell.getIndex());
			assertSame(cell, grid.getCell(cell.getIndex()));
		}
		assertEquals(Set.of(0, 1, 2), indices);
		assertEquals(2, c.getIndex());
	}
}
