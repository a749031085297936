package com.velmetia.obf.curves;

/**
 * A track along one side of a node: it holds the edges that leave or enter there and maps a
 * position along the side and a distance across it to a point.
 */
interface Track {
	int edgeCount();

	double mapX(double along, double across);

	double mapY(double along, double across);
}
