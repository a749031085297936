package com.velmetia.obf.element;

import com.velmetia.obf.template.TemplateNode;

/**
 * An element that the parse built into a compartment, from a node of a template.
 */
public interface CodegenElement {

	TemplateNode getTemplate();
}
