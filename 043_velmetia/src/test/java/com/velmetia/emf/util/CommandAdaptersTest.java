package com.velmetia.emf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.emf.transaction.RunnableWithResult;
import org.junit.jupiter.api.Test;

/**
 * The command views of runnables that the transaction utilities use when no editing domain runs.
 */
class CommandAdaptersTest {

	@Test
	void runnableCommandYieldsTheRunnablesResult() {
		RunnableWithResult<String> runnable = new SafeRunnable.ResultRunnable<String>() {
			@Override
			public String calculate() {
				return "done";
			}
		};
		SingleResultCommand<?, String> command = CommandAdapters.toSingleResultCommand(runnable);

		assertTrue(command.canExecute());
		command.execute();
		assertEquals("done", command.singleResult());
		assertEquals(Collections.singletonList("done"), command.getResult());
	}

	@Test
	void plainRunnableRunsAndHasNoResult() {
		boolean[] ran = new boolean[1];
		SingleResultCommand<?, ?> command = CommandAdapters.runnableToCommand(() -> ran[0] = true);

		command.execute();
		assertTrue(ran[0]);
		assertNull(command.singleResult());
	}
}
