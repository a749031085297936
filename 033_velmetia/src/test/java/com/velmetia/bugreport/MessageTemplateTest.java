package com.velmetia.bugreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageTemplateTest {

	@Test
	void placeholdersAreReplacedWhateverTheOrderTheyWereAddedIn() {
		MessageTemplate template = new MessageTemplate("Summary: {{summary}}\n\n{{description}}");
		template.addPlaceholder("description", "It broke at {0}.");
		template.addPlaceholder("summary", "Crash");
		assertEquals("Summary: Crash\n\nIt broke at {0}.", template.format());
	}
}
