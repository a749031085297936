package com.velmetia.emf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.junit.jupiter.api.Test;

/**
 * The command views of runnables that the transaction utilities use when no editing domain runs,
 * and the adapter that hands a model change to its handler.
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

	@Test
	void aMovedElementReachesHandleMoveWithItsFormerIndex() {
		EPackage shop = EcoreFactory.eINSTANCE.createEPackage();
		shop.getEClassifiers().add(EcoreFactory.eINSTANCE.createEClass());
		shop.getEClassifiers().add(EcoreFactory.eINSTANCE.createEClass());
		int[] move = new int[2];
		shop.eAdapters().add(new NotificationHandlerAdapter() {
			@Override
			protected void handleMove(Notification msg, int oldIndex, int position, Object newValue) {
				move[0] = oldIndex;
				move[1] = position;
			}
		});

		shop.getEClassifiers().move(0, 1);
		assertEquals(1, move[0]);
		assertEquals(0, move[1]);
	}
}
