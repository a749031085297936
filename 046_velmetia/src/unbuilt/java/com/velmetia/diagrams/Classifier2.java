/*
 * Combines ClassifierBase and Box into one type and adds no members.
 */
package com.velmetia.diagrams;

public interface Classifier2 extends ClassifierBase, Box
{
}
