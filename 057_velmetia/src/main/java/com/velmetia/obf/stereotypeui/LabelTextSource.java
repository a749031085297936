package com.velmetia.obf.stereotypeui;

/**
 * Source providing its own label text.
 */
public interface LabelTextSource
{
	/**
	 * @return a textual representation of this source.
	 */
	public String getLabelText();
}
