package com.velmetia.obf.matching;

import com.velmetia.ast.TreeNode;

/**
 * What a compartment's matching failed on, as the result viewer's tree labels it: the template
 * element. The reverse engine keeps none (its compartments have no failed info).
 */
public interface TemplateInfo {

	TreeNode getNode();
}
