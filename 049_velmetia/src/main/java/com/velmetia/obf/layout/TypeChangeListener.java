package com.velmetia.obf.layout;

import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.uml2.uml.Type;

public class TypeChangeListener implements UmlLabUtil.TypeReplacementListener {

	
	/**
	 * Informs the layout handler of the new type that the old type was replaced.
	 * 
	 * @param oldType
	 * @param newType
	 */
	public void onTypeReplaced(Type oldType, Type newType) {
		// Nothing to replace when there was no old type or the type did not change.
		if (oldType == null || oldType == newType) return;
		// The handler is looked up for the new type. Without one, the replacement is silently
		// ignored.
		LayoutHandler handler = CodegenPlugin.getDefault().getGeneratorFor(newType);
		if (handler != null)
			handler.replaceElement(oldType, newType);
	}

}
