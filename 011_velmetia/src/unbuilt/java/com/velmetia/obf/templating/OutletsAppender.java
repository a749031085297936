/*
 * Keeps an ordered list of name-to-template entries and turns it into a fresh internal, synthetic
 * template on each createOutletFunction or produce call. Older entries of the same name that carry
 * a different number are replaced. The template name is fixed once in the constructor from the
 * prefix and file name, and the variable names come from the same NameFactory.
 */
package com.velmetia.obf.templating;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.members.ParameterDefinition;
import com.velmetia.obf.buffers.TemplateBuffer;
import com.velmetia.obf.util.NameValuePair;
import com.velmetia.obf.statements.AssignmentStatement;
import com.velmetia.obf.statements.BodyWrapper;
import com.velmetia.obf.statements.EndMarker;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.StatementBlock;
import com.velmetia.obf.statements.StatementGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Collects named Template entries and produces one synthetic function with a parameter and an
 * assignment for each entry.
 */
public class OutletsAppender extends Producer {

	private static final String OUTLETS_PREFIX = "AppenderOutlets_";
	private static final String ARG_PREFIX = "arg_";
	private static final String ITER_PREFIX = "iter_";
	private static final String TEMP_NAME = "temp";
	private final NameFactory nameFactory;
	private final List<Entry<String, Template>> entries;
	private final String outletName;

	public OutletsAppender(String filename, Template output,
			NameFactory nameFactory2) {
		super(output);
		this.nameFactory = nameFactory2;
		entries = new ArrayList<Entry<String, Template>>();
		outletName = nameFactory.createName(OUTLETS_PREFIX, filename);
	}

	/**
	 * Drops every entry with this name whose template number differs from l, stamps l on
	 * functionRef and appends it. Example: with (a, #3) stored, adding a at 5 replaces it; adding
	 * a again at 5 keeps both, so entries with equal numbers accumulate.
	 */
	public void addEntry(String targetName, Template functionRef, long l) {
		for (Iterator<Entry<String, Template>> it = entries.iterator(); it
				.hasNext();) {
			Entry<String, Template> entry = it.next();
			if (entry.getKey().equals(targetName)
					&& entry.getValue().getNumber() != l) {
				it.remove();
			}
		}
		functionRef.setNumber(l);
		entries.add(new NameValuePair<String, Template>(targetName,
				functionRef));
	}

	/**
	 * Finds the first entry whose template is the same object (identity, not equals) and removes
	 * only that one; a template not in the list is ignored.
	 */
	public void removeEntry(Template output) {
		int index = -1;
		{
			int i = 0;
			for (Entry<String, Template> entry : entries) {
				if (entry.getValue() == output) {
					index = i;
					break;
				}
				i++;
			}
		}
		if (index == -1) {
			return;
		}
		entries.remove(index);
	}

	/**
	 * Builds a new template on each call: a body wrapper holds a group whose iterator and argument
	 * variables are set as group roles and also added as children ahead of the block. Each entry,
	 * in list order, adds a parameter named after its template and an assignment to that template
	 * from the parameter. An EndMarker always closes the block.
	 */
	public Template createOutletFunction() {
		Template result = new TemplateBuffer();
		result.setSynthetic(true);
		result.setInternal(true);
		result.setName(outletName);
		BodyWrapper bw = new BodyWrapper();
		result.setBody(bw);
		StatementGroup group = new StatementGroup();
		bw.setGroup(group);

		FunctionExpression iterVar = nameFactory.createVariable(ITER_PREFIX, TEMP_NAME);
		FunctionExpression argVar = nameFactory.createVariable(ARG_PREFIX, TEMP_NAME);
		group.setIterator(iterVar);
		group.setArgument(argVar);
		group.addChild((Expression2) iterVar);
		group.addChild((Expression2) argVar);

		StatementBlock block = new StatementBlock();
		group.setBody(block);
		group.addChild(block);

		for (Entry<String, Template> entry : entries) {
			Template fd = entry.getValue();
			ParameterDefinition newParameter = new ParameterDefinition();
			newParameter.setName(fd.getName());
			newParameter.setReference(fd);
			result.addParameter(newParameter);
			AssignmentStatement as = new AssignmentStatement();
			as.setTarget(fd);
			as.setParameter(newParameter);
			FunctionExpression fe = new FunctionExpression();
			fe.setName(fd.getName());
			as.setValue(fe);
			block.add(as);
		}
		block.add(new EndMarker());
		return result;
	}

	public List<Entry<String, Template>> getEntries() {
		return entries;
	}

	@Override
	public Object produce() {
		return createOutletFunction();
	}

}
