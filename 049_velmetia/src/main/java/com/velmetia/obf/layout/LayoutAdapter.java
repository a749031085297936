/*
 * Adapts a layout store so each value it holds is a LayoutHandler, created on demand by asking the
 * CodegenPlugin's resource handler for its layout handler.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.util.TypedStore;

public class LayoutAdapter extends TypedStore<LayoutHandler> 
{

	protected LayoutHandler<?> createLayoutHandler()
	{
		return CodegenPlugin.getDefault().getResourceHandler().getLayoutHandler();
	}

	@Override
	protected Class<LayoutHandler> getValueClass() {
		return LayoutHandler.class;
	}

	@Override
	protected LayoutHandler createValue() {
		return createLayoutHandler();
	}

	
}
