/*
 * Fills "{{name}}" placeholders in a template with values by converting them to MessageFormat
 * arguments and formatting once.
 */
package com.velmetia.feedback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageTemplate {
	private String template;
	private List<TemplateVariable> variables = new ArrayList<TemplateVariable>();
	
	/**
	 * Records one placeholder's position and value.
	 */
	public class TemplateVariable implements Comparable {
		private String variableName;
		private Object value;
		private Integer index;
		
		public TemplateVariable(String name, Object value) {
			this.variableName = name;
			this.value = value;
			// The position is the first occurrence in the template, or -1 if absent; later
			// occurrences of the same name are not replaced.
			this.index = template.indexOf("{{" + name + "}}");
		}
		
		public int length() {
			// The 4 extra characters are the two opening and two closing braces.
			return variableName.length() + 4;
		}
		
		public int compareIndex(TemplateVariable other) {
			boolean thisNotFound = other == null || other.index == null;
			boolean otherNotFound = this.index == null;
			
			if (otherNotFound && thisNotFound)
				return -1; //doesn't matter
			
			if (this.index != null && thisNotFound)
				return 0; //doesn't matter
			
			if (otherNotFound)
				return 1; //this index missing, other present
			
			// higher indices first
			return (-1) * this.index.compareTo(other.index);
		}

		@Override
		public int compareTo(Object o) {
			return compareIndex((TemplateVariable)o);
		}
	}
	
	public MessageTemplate(String template) {
		this.template = template;
	}
	
	public void addVariable(String name, Object value) {
		if (this.variables == null)
			this.variables = new ArrayList<TemplateVariable>();
		
		this.variables.add(new TemplateVariable(name, value));
	}
	
	/**
	 * Returns the template with its variables replaced by their values.
	 */
	public String format() {
		// Sorting by descending position lets each replacement change only text after the
		// positions still to be processed, so earlier indices stay valid.
		Collections.sort(variables);
		
		String line = this.template;
		Object[] values = new Object[variables.size()];
		
		for (int i = 0; i < variables.size(); i++) {
			TemplateVariable var = variables.get(i);
			if (var.index < 0)
				continue;
			
			// turn the {{name}} placeholder into a MessageFormat argument
			line = line.substring(0, var.index) + "{" + i + "}" + line.substring(var.index + var.length(), line.length());
			values[i] = var.value;
		}
		
		return MessageFormat.format(line, values);
	}
}
