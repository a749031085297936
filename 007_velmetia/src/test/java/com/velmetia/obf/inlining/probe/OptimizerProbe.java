package com.velmetia.obf.inlining.probe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Block2;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.codegen.FragmentCountProvider;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.inlining.ListAliasOptimizer;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.optimizer.BasicOptimizer;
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
 * loop over items, and a part switch over a fragment's part id in a template, and has the basic
 * optimizer fold an if with an empty block and an else-if; writes its lines,
 * then "done", to probe.txt in the workspace.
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

	/** The condition 'partId == index' on the fragment tuple's part id. */
	private static TermWrapper part(FieldHandler partId, int index) {
		Variable variable = named("partId");
		variable.setKind(new FeatureBinding(variable, partId, partId.getClassHandler()));
		NumberLiteral number = new NumberLiteral();
		number.setNumber(index);
		EqualsOperator equals = new EqualsOperator();
		equals.setLeftOperand(variable);
		equals.setRightOperand(number);
		TermWrapper condition = new TermWrapper();
		condition.setOperand(equals);
		return condition;
	}

	/** A term on a variable, appended to its wrapper as the parser does. */
	private static TermWrapper term(String name) {
		Variable variable = named(name);
		TermWrapper term = new TermWrapper();
		term.appendChild(variable);
		term.setOperand(variable);
		return term;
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
			test.setReceiver(named("items"));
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
			statement.setTerm(condition);
			statement.setCondition(body);
			aliases.visit(statement, (ListAliasOptimizer.OptimizerContext) aliases.createContainer(ErrorReporter.create()));
			lines.add("loop over items " + body.getChildAt(0).getClass().getSimpleName() + " then " + loop.getPreviousSibling().getClass().getSimpleName() + " "
					+ ((ExpressionStatement) loop.getPreviousSibling()).getExpression() + ", over others " + body.getChildAt(1).getClass().getSimpleName()
					+ " then " + other.getPreviousSibling());

			// 'IF partId == 0 ... ELSEIF partId == 1' in the template "fields" of a String for a
			// Collection: the optimizer records two fragments in the program's count provider
			FieldHandler partId = CodegenPlugin.getDefault().getGenerationHelper().getPartIdField();
			ClassHandler styled = Activator.getDefault().getFeatureAccessModule().getClassHandlerForType(TypeSystemPlugin.getInstance().getTypeSystem().getStringType());
			ClassHandler member = isEmpty.getClassHandler();
			Template site = new Template("fields");
			site.setClassHandler(styled);
			Variable element = named("element");
			element.setKind(new FeatureBinding(element, member));
			site.addParameter(element);
			IfStatement parts = new IfStatement();
			parts.setTerm(part(partId, 0));
			parts.setCondition(new Block2());
			PairNode second = new PairNode();
			second.setSecond(part(partId, 1));
			second.setFirst(new Block2());
			parts.addElseIfStatement(second);
			Reference layout = new Reference();
			layout.setTarget(site);
			layout.addChild(parts);
			aliases.visit(parts, (ListAliasOptimizer.OptimizerContext) aliases.createContainer(ErrorReporter.create()));
			FragmentCountProvider counts = CodegenPlugin.getDefault().getFragmentCountProvider();
			lines.add("fragments of fields " + counts.getClass().getSimpleName() + " " + counts.getFragmentCount("fields", styled, member));

			// 'IF flag ELSEIF other X ENDIF' with an empty first block: the basic optimizer cannot
			// tell flag, so the if keeps its term and its else-if
			IfStatement undecided = new IfStatement();
			TermWrapper flag = term("flag");
			undecided.appendChild(flag);
			undecided.setTerm(flag);
			Block2 empty = new Block2();
			undecided.appendChild(empty);
			undecided.setCondition(empty);
			PairNode elseIf = new PairNode();
			TermWrapper otherTerm = term("other");
			elseIf.appendChild(otherTerm);
			elseIf.setSecond(otherTerm);
			Block2 text = new Block2();
			TextNode x = new TextNode();
			x.setLiteral("X");
			text.appendChild(x);
			elseIf.appendChild(text);
			elseIf.setFirst(text);
			undecided.appendChild(elseIf);
			undecided.addElseIfStatement(elseIf);
			Block2 around = new Block2();
			around.appendChild(undecided);
			BasicOptimizer basic = new BasicOptimizer();
			basic.visit(undecided, basic.createContainer(ErrorReporter.create()));
			lines.add("if flag else if other: term " + ((Variable) undecided.getTerm().getOperand()).getName() + ", else-ifs "
					+ undecided.getElseIfStatementCount());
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
