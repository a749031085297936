package com.velmetia.obf.i;

import com.velmetia.codegen.api.CodeGenerationListener;
import com.velmetia.codegen.api.CodeGeneratorApi;
import com.velmetia.obf.mv.h;
import com.velmetia.obf.mv.q;
import com.velmetia.obf.my.d;
import com.velmetia.obf.nf.y;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.SubMonitor;

public class CodeGeneratorApiImpl implements CodeGeneratorApi
{

	@Override
	public void generateCode(org.eclipse.uml2.uml.Package packageOrModel)
	{
		// Both feature checks run before any monitor or context is set up.
		h licenceBox = com.velmetia.obf.mj.b.alT().alZ();
		boolean m = licenceBox.a(q.bWE);
		boolean e = licenceBox.a(q.bWH);
		// either of the two licence features allows code generation
		if (!m && !e)
		{
			// Thrown before anything is generated, so listeners are not notified.
			throw new UnsupportedOperationException("Code generation is not licensed");
		}
		// A null monitor is converted, so no progress is reported to a caller.
		SubMonitor subMonitor = SubMonitor.convert(null);
		IAdaptable context = y.j(d.aoA());
		com.velmetia.obf.m.b.ba().a(packageOrModel, true, subMonitor, context);
	}

	@Override
	public void addCodegenerationListener(CodeGenerationListener listener)
	{
		CodeGenerationListenerWrapper wrapper = CodeGenerationListenerWrapper.forListener(listener);
		com.velmetia.obf.h.a.ad().ae().a(wrapper);
	}

	@Override
	public void removeCodegenerationListener(CodeGenerationListener listener)
	{
		// forListener returns the wrapper created on add. For a listener that was never added, it
		// creates and stores a new wrapper.
		CodeGenerationListenerWrapper wrapper = CodeGenerationListenerWrapper.forListener(listener);
		com.velmetia.obf.h.a.ad().ae().b(wrapper);
	}
}
