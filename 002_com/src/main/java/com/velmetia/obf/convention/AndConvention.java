/*
 * Requires all child conventions to match in sequence: createComponent builds one SequenceMatcher
 * from the children's components, in list order.
 */
package com.velmetia.obf.convention;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.SequenceMatcher;
import com.velmetia.obf.ast.Template;

public class AndConvention extends CompositeConvention
{
	private static final long serialVersionUID = 1L;
	
	public static final String AND_SYMBOL = "<AND>";

	@Override
	public void addChild(Convention c)
	{
		this.getChildren().add(c);
	}

	@Override
	public Component createComponent(Template template)
	{
		SequenceMatcher sm = new SequenceMatcher();
		
		for (Convention convention : this.getChildren())
		{
			Component component = convention.createComponent(template);
			// If any child yields no component, the whole sequence cannot be built, so null is
			// returned rather than a partial matcher.
			if (component != null)
			{
				sm.addComponent(component);
			}
			else
			{
				return null;
			}
		}
		
		return sm;
	}

	@Override
	public String getOperator()
	{
		return AND_SYMBOL;
	}
}
