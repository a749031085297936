package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.compaction.CompactionKeys;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.DataProviders;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LinearLayoutTest {

	/**
	 * Without edges the rows and the cells of the grid are stacked at their minimum sizes, and a
	 * node placed in several of them (a composite partition) takes the bounds they span: the rows
	 * along x, the cells along y. The grid and its maps are the caller's again afterwards.
	 */
	@Test
	void aNodeSpanningRowsAndCellsTakesTheirBounds() {
		MappedGraph g = new MappedGraph();
		PartitionGrid grid = new PartitionGrid(2, 2);
		grid.getRow(0).setMinimumHeight(30);
		grid.getRow(1).setMinimumHeight(50);
		grid.getCell(0).setMinimumWidth(40);
		grid.getCell(1).setMinimumWidth(60);
		Node group = g.createNode(), inner = g.createNode();
		g.setNodeSize(group, 10, 10);
		g.setNodeSize(inner, 10, 10);
		NodeMap cells = g.createNodeMap();
		cells.set(group, grid.createPartition(Arrays.asList(grid.getCell(0)), Arrays.asList(grid.getRow(0), grid.getRow(1))));
		cells.set(inner, grid.getCellAndRowPartition(1, 1));
		NodeMap ids = g.createNodeMap(), parents = g.createNodeMap();
		ids.set(group, "group");
		ids.set(inner, "inner");
		parents.set(inner, "group");
		g.setDataMap(LayoutKeys.NODE_ID_KEY, ids);
		g.setDataMap(LayoutKeys.PARENT_ID_KEY, parents);
		g.setDataMap(CompactionKeys.COMPACT_NODE_KEY, g.createNodeMap());
		g.setDataMap(PartitionGrid.partitionKey, DataProviders.createConstant(grid));
		g.setDataMap(PartitionGrid.partitionCellKey, cells);

		new LinearLayout().doLayout(g);

		Rectangle2 box = g.getNodeBounds(group);
		assertEquals(0, box.x, 1e-9);
		assertEquals(0, box.y, 1e-9);
		assertEquals(80, box.width, 1e-9);
		assertEquals(40, box.height, 1e-9);
		assertEquals(10, g.getNodeBounds(inner).width, 1e-9);
		assertEquals(30, grid.getRow(1).getLocation(), 1e-9);
		assertEquals(50, grid.getRow(1).getSize(), 1e-9);
		assertEquals(40, grid.getCell(1).getLocation(), 1e-9);
		assertSame(grid, PartitionGrid.getPartitionGrid(g));
		assertSame(cells, g.getDataMap(PartitionGrid.partitionCellKey));
	}

	/**
	 * Without a core stage, which canLayout accepts, a graph with edges is laid out too, and the
	 * representative map that the layout puts on the graph is gone again afterwards.
	 */
	@Test
	void aGraphWithEdgesIsLaidOutWithoutACoreStage() {
		MappedGraph g = new MappedGraph();
		PartitionGrid grid = new PartitionGrid(2, 1);
		Node a = g.createNode(), b = g.createNode();
		g.setNodeSize(a, 10, 10);
		g.setNodeSize(b, 10, 10);
		g.createEdge(a, b);
		NodeMap cells = g.createNodeMap();
		cells.set(a, grid.getCellAndRowPartition(0, 0));
		cells.set(b, grid.getCellAndRowPartition(1, 0));
		g.setDataMap(CompactionKeys.COMPACT_NODE_KEY, g.createNodeMap());
		g.setDataMap(PartitionGrid.partitionKey, DataProviders.createConstant(grid));
		g.setDataMap(PartitionGrid.partitionCellKey, cells);

		new LinearLayout().doLayout(g);

		assertNull(g.getDataMap(LayoutKeys.representativeMap));
	}

	/**
	 * With edges and no node in a single row and cell, no row anchors a slot: all rows form the
	 * trailing run and are stacked from 0 at their minimum sizes.
	 */
	@Test
	void rowsWithoutAnAnchorRowAreStackedFromZero() {
		MappedGraph g = new MappedGraph();
		PartitionGrid grid = new PartitionGrid(1, 2);
		grid.getRow(0).setMinimumHeight(30);
		grid.getRow(1).setMinimumHeight(50);
		Node a = g.createNode(), b = g.createNode();
		g.createEdge(a, b);
		NodeMap cells = g.createNodeMap();
		cells.set(a, grid.getColumnPartition(0));
		cells.set(b, grid.getColumnPartition(0));
		g.setDataMap(PartitionGrid.partitionKey, DataProviders.createConstant(grid));
		g.setDataMap(PartitionGrid.partitionCellKey, cells);

		new LinearLayout().doLayout(g);

		assertEquals(0, grid.getRow(0).getLocation(), 1e-9);
		assertEquals(30, grid.getRow(1).getLocation(), 1e-9);
		assertEquals(50, grid.getRow(1).getSize(), 1e-9);
	}
}
