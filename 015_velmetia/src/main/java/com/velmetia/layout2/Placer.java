package com.velmetia.layout2;

/**
 * Places points relative to a node, along and across one of its sides.
 */
abstract class Placer {
}
