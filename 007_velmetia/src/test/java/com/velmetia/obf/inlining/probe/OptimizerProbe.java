package com.velmetia.obf.inlining.probe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Block2;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.inlining.ListAliasOptimizer;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.reporting.ErrorReporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed by TemplateOptimizersIT: tells the optimizers of the parser's template builder in
 * their order, then has the list alias optimizer found there visit 'IF items.isEmpty' around a
 * loop over items; writes its lines, then "done", to probe.txt in the workspace.
 */
public class OptimizerProbe implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		new Thread(() -> probe(out)).start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private static Variable named(String name) {
		Variable v = new Variable();
		v.setName(name);
		return v;
	}

	private void probe(Path out) {
		List<String> lines = new ArrayList<>();
		try {
			ReversePlugin.getInstance().getOperationRunner();
			List<String> names = new ArrayList<>();
			ListAliasOptimizer aliases = null;
			for (Iterator<?> it = ReversePlugin.getInstance().getTemplateLanguageProvider().getCodeGenerator().optimizerIterator(); it.hasNext();) {
				Object optimizer = it.next();
				names.add(optimizer.getClass().getSimpleName());
				if (optimizer instanceof ListAliasOptimizer) aliases = (ListAliasOptimizer) optimizer;
			}
			lines.add("optimizers " + names);

			FieldHandler isEmpty = Activator.getDefault().getFeatureAccessModule()
					.getClassHandlerForType(TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null)).getField("isEmpty");
			Variable test = named("isEmpty");
			test.setParent5(named("items"));
			test.setKind(new FeatureBinding(test, isEmpty, isEmpty.getClassHandler()));
			TermWrapper condition = new TermWrapper();
			condition.addChild(test);
			Loop loop = new Loop();
			loop.setGraph(named("items"));
			Loop other = new Loop();
			other.setGraph(named("others"));
			Block2 body = new Block2();
			body.addChild(loop);
			body.addChild(other);
			IfStatement statement = new IfStatement();
			statement.setParent(condition);
			statement.setCondition(body);
			aliases.visit(statement, (ListAliasOptimizer.OptimizerContext) aliases.createContainer(ErrorReporter.create()));
			lines.add("loop over items " + body.getChildAt(0).getClass().getSimpleName() + " then " + loop.getPreviousSibling().getClass().getSimpleName() + " "
					+ ((ExpressionStatement) loop.getPreviousSibling()).getExpression() + ", over others " + body.getChildAt(1).getClass().getSimpleName()
					+ " then " + other.getPreviousSibling());
		} catch (Throwable t) {
			lines.add("probe failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
