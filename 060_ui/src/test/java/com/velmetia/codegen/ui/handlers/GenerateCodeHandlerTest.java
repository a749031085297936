package com.velmetia.codegen.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.obf.commands.BaseCommandHandler.CommandContext;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.lang.reflect.Proxy;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class GenerateCodeHandlerTest {

	@Test
	public void refusesWithoutALicence() throws Exception {
		final Model model = UMLFactory.eINSTANCE.createModel();
		IEditorPart editor = (IEditorPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorPart.class },
				(proxy, method, args) -> "getAdapter".equals(method.getName()) && args[0] == Package.class ? model : null);
		IWorkbenchSite site = (IWorkbenchSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchSite.class }, (proxy, method, args) -> null);
		UmlLabPlugin core = new UmlLabPlugin();
		core.start(null);
		try {
			UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
					() -> new GenerateCodeHandler().execute(null, new CommandContext(editor, site)));
			assertEquals("Code generation is not licensed", refused.getMessage());
		} finally {
			core.stop(null);
		}
	}
}
