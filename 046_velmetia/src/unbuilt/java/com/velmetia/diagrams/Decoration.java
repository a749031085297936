/*
 * A StyledElement subtype that declares no members of its own.
 */
package com.velmetia.diagrams;

public interface Decoration extends StyledElement
{
}
