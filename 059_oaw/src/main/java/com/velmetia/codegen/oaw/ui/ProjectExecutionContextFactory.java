package com.velmetia.codegen.oaw.ui;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.obf.reporting.ErrorReporter;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.xtend.expression.ExecutionContextImpl;
import org.eclipse.xtend.shared.ui.core.ExecutionContextFactory;
import org.eclipse.xtend.shared.ui.core.IXtendXpandProject;

public class ProjectExecutionContextFactory implements ExecutionContextFactory {

   /**
    * One context per project, reused on later calls while it stays cached. The keys are weak and
    * the contexts are softly held, so an entry lasts only while its project object is otherwise
    * reachable.
    */
   private final Map<IXtendXpandProject, SoftReference<ExecutionContextImpl>> contextsByProject =
         new WeakHashMap<IXtendXpandProject, SoftReference<ExecutionContextImpl>>();

   public ExecutionContextImpl create(IXtendXpandProject project) {
      SoftReference<ExecutionContextImpl> ref = contextsByProject.get(project);
      ExecutionContextImpl ctx = ref == null ? null : ref.get();
      if (ctx == null) {
         OawPlugin context = OawPlugin.getInstance();
         // Workspace profiles are contributed before a project's first context is created, so the
         // context can see them.
         context.getTemplateRepository().getWorkspaceProvider().setAutoRebuild(true);
         ctx = (ExecutionContextImpl) context.getCore().createExecutionContext("", new ResourceLoader(project), ErrorReporter.getDefault());
         contextsByProject.put(project, new SoftReference<ExecutionContextImpl>(ctx));
      }
      return ctx;
   }
}
