package com.velmetia.obf.emf;

import com.velmetia.features.ClassHandler;

/**
 * Marks the class handler of an owner whose values are assigned to the owner variable itself,
 * as a new assignment, instead of being written to a feature of the owner instance.
 */
public interface ContainmentHandler extends ClassHandler {

}
