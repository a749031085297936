package com.velmetia.codegen.oaw.ui;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.xtend.expression.ExecutionContextImpl;
import org.eclipse.xtend.shared.ui.core.ExecutionContextFactory;
import org.eclipse.xtend.shared.ui.core.IXtendXpandProject;

public class ProjectExecutionContextFactory implements ExecutionContextFactory {

   /**
    * One context per project, reused on later calls. The keys are weak, so an entry lasts only
    * while its project object is otherwise reachable.
    */
   private final Map<IXtendXpandProject, ExecutionContextImpl> contextsByProject =
         new WeakHashMap<IXtendXpandProject, ExecutionContextImpl>();

   public ExecutionContextImpl create(IXtendXpandProject project) {
      ExecutionContextImpl ctx = contextsByProject.get(project);
      if (ctx == null) {
         OawPlugin context = OawPlugin.getInstance();
         // Workspace profiles are contributed before a project's first context is created, so the
         // context can see them.
         context.getTemplateRepository().getWorkspaceProvider().setAutoRebuild(true);
         ctx = (ExecutionContextImpl) context.getCore().createExecutionContext("", new ResourceLoader(project), ErrorReporter.getDefault());
         contextsByProject.put(project, ctx);
      }
      return ctx;
   }
}
