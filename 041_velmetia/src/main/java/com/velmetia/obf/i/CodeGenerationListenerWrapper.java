package com.velmetia.obf.i;

import com.velmetia.codegen.sync.GenerationListener;

import com.velmetia.codegen.api.CodeGenerationListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Adapts an api CodeGenerationListener to the code writer's GenerationListener.
 */
public class CodeGenerationListenerWrapper extends GenerationListener
{
	/** Null safe mappings to wrapper listeners */
	private static final Map<CodeGenerationListener, CodeGenerationListenerWrapper> wrappers = new LinkedHashMap<CodeGenerationListener, CodeGenerationListenerWrapper>();

	private final CodeGenerationListener listener;

	/** Returns the internal wrapper for the given api {@link CodeGenerationListener}, creating it on first use.
	 * @return never <b>null</b>
	 */
	public static CodeGenerationListenerWrapper forListener(CodeGenerationListener listener)
	{
		// The same listener always maps to the same wrapper. This lets
		// removeCodegenerationListener pass the exact instance that addCodegenerationListener
		// registered.
		CodeGenerationListenerWrapper wrapper = wrappers.get(listener);
		if (wrapper == null)
		{
			wrapper = new CodeGenerationListenerWrapper(listener);
			wrappers.put(listener, wrapper);
		}
		return wrapper;
	}

	public CodeGenerationListenerWrapper(CodeGenerationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void preGenerateCode(org.eclipse.uml2.uml.Package packageOrModel, boolean forJava)
	{
		// The superclass handling runs before the api listener is notified.
		super.preGenerateCode(packageOrModel, forJava);
		listener.preGenerateCode(packageOrModel, forJava);
	}

	@Override
	public void postGenerateCode(org.eclipse.uml2.uml.Package packageOrModel, boolean forJava, Set<IFile> files)
	{
		super.postGenerateCode(packageOrModel, forJava, files);
		listener.postGenerateCode(packageOrModel, forJava, files);
	}
}
