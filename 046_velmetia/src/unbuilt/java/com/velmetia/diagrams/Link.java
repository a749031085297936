/*
 * A Connector subtype that declares no members of its own.
 */
package com.velmetia.diagrams;

public interface Link extends Connector
{
}
