package com.velmetia.obf.layout2;

/**
 * The port settings of a node of the hierarchic layouter (its node descriptor); the layouter
 * hands it to every node without one of its own.
 */
public class PortModel {
}
