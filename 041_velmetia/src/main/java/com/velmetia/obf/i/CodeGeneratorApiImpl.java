/*
 * Implements the public code generator API. Generation first requires either of two license
 * scopes, then passes the package to the shared dispatcher with a progress monitor and a
 * status-log context. Listener calls go through one cached wrapper per api listener, so adding and
 * removing the same listener object act on the same wrapper in the code writing manager.
 */
package com.velmetia.obf.i;

import com.velmetia.codegen.api.CodeGenerationListener;
import com.velmetia.codegen.api.CodeGeneratorApi;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.codegen.CodeGenDispatcher;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.SubMonitor;

public class CodeGeneratorApiImpl implements CodeGeneratorApi
{

	@Override
	public void generateCode(org.eclipse.uml2.uml.Package packageOrModel)
	{
		LicenseManager licenceBox = UmlLabPlugin.getInstance().getSharedState();
		boolean m = licenceBox.isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND);
		boolean e = licenceBox.isLicensed(LicenseScope.EMF_EDITOR);
		// either of the two licence features allows code generation
		if (!m && !e)
		{
			throw new UnsupportedOperationException("Code generation is not licensed");
		}
		// With a null argument SubMonitor.convert returns a new monitor that is not linked to any
		// caller, so progress is not shown anywhere.
		SubMonitor subMonitor = SubMonitor.convert(null);
		IAdaptable context = OperationExecutor.adapt(StatusLog.getInstance());
		CodeGenDispatcher.getInstance().generate(packageOrModel, true, subMonitor, context);
	}

	@Override
	public void addCodegenerationListener(CodeGenerationListener listener)
	{
		CodeGenerationListenerWrapper wrapper = CodeGenerationListenerWrapper.forListener(listener);
		CodegenPlugin.getDefault().getCodeWritingManager().addGenerationListener(wrapper);
	}

	@Override
	public void removeCodegenerationListener(CodeGenerationListener listener)
	{
		// forListener returns the wrapper cached by addCodegenerationListener, so the manager
		// receives the same object it was given.
		CodeGenerationListenerWrapper wrapper = CodeGenerationListenerWrapper.forListener(listener);
		CodegenPlugin.getDefault().getCodeWritingManager().removeGenerationListener(wrapper);
	}
}
