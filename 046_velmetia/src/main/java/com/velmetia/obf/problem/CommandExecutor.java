/*
 * Static helpers that run a Runnable or an EMF command and return its result. A command runs only
 * when canExecute() allows it; otherwise the caller gets null or an empty list.
 */
package com.velmetia.obf.problem;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.RunnableWithResult;

import com.velmetia.emf.util.MultiResultCommand;
import com.velmetia.emf.util.SingleResultCommand;

public class CommandExecutor {

    /**
     * Runnables that carry a result go through run, so their getResult value is returned; plain
     * runnables yield null.
     */
    public static Object execute(Runnable runnable) {
		if (runnable instanceof RunnableWithResult) {
			return run((RunnableWithResult) runnable);
		} else {
			runnable.run();
			return null;
		}
	}

    public static <T> T run(RunnableWithResult<T> runnable) {
		runnable.run();
		return runnable.getResult();
	}

    /**
     * Returns null both when the command cannot execute and when its single result is null.
     */
    public static <T> T executeWithResult(SingleResultCommand<?, T> command) {
		if (command.canExecute()) {
			command.execute();
			return command.singleResult();
		} else {
			return null;
		}
	}

    public static <T> Collection<T> executeAll(MultiResultCommand<?, T> command) {
		if (command.canExecute()) {
			command.execute();
			return command.getResult();
		} else {
			return Collections.emptyList();
		}
	}

    public static Collection<?> executeCommand(Command command) {
        if (command.canExecute()) {
			command.execute();
			return command.getResult();
		} else {
			return Collections.emptyList();
		}
	}

}
