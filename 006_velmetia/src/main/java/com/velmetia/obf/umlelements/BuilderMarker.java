/*
 * Empty marker interface that declares no methods.
 */
package com.velmetia.obf.umlelements;

public interface BuilderMarker
{

}
