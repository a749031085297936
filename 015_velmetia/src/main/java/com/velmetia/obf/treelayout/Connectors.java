package com.velmetia.obf.treelayout;

/**
 * The edge ends of the placers ({@link PortLocator}) under the name the routers call them.
 */
public class Connectors extends PortLocator {
}
