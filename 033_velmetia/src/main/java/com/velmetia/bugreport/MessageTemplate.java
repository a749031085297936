package com.velmetia.bugreport;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple message formatting helper class which replaces named placeholders
 * of the form {{name}} by indexed ones before formatting the template with
 * {@link MessageFormat}.
 *
 */
public class MessageTemplate {

	private String template;
	private List<Placeholder> placeholders = new ArrayList<MessageTemplate.Placeholder>();

	/**
	 * Remembers where the first "{{name}}" occurs in the template, so only that occurrence is
	 * replaced.
	 */
	public class Placeholder implements Comparable {
		private String name;
		private Object value;
		private Integer index;

		public Placeholder(String name, Object value) {
			super();
			this.name = name;
			this.value = value;
			index = template.indexOf("{{" + name + "}}");
		}

		public int length() {
			// The 4 is the two opening and two closing braces, e.g. "{{bb}}" has length 6.
			return name.length() + 4;
		}

		public int comparePosition(Placeholder obj) {
			boolean pIsNull = (obj == null || obj.index == null);

			if (index == null && pIsNull == true) return -1;

			if (index != null && pIsNull == true) return 0;

			if (index == null && pIsNull == false) return +1;

			/*
			 * If we got to this line instead of the other conditions it means that
			 * both indices are not null, as a result we have to compare the indices
			 * themselves.
			 */
			return -1 * index.compareTo(obj.index);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(Object other) {
			return comparePosition((Placeholder)other);
		}
	}

	public MessageTemplate(String template) {
		super();
		this.template = template;
	}

	public void addPlaceholder(String name, Object value) {
		if (placeholders == null) placeholders = new ArrayList<MessageTemplate.Placeholder>();
		placeholders.add(new Placeholder(name, value));
	}

	public String format() {
		// Example: "Hi {{a}}, {{bb}}" puts bb (index 10) first, giving "Hi {{a}}, {0}", then a
		// (index 3), giving "Hi {1}, {0}". Numbers follow the sorted order, not insertion order.
		Collections.sort(placeholders);
		String transform = template;

		Object params[] = new Object[placeholders.size()];
		for (int i = 0; i < placeholders.size(); i++) {
			Placeholder ph = placeholders.get(i);
			if (ph.index >= 0) transform = transform.substring(0, ph.index) + "{" + i + "}" + transform.substring(ph.index + ph.length(), transform.length());
			params[i] = ph.value;
		}

		// The result is parsed by MessageFormat, so apostrophes and remaining braces in the
		// template follow its quoting rules.
		return MessageFormat.format(transform, params);
	}
}
