package com.velmetia.layout2;

/**
 * The nodes of one lane of the layered layout, as the layout's state hands them out.
 */
interface NodeProvider {
}
