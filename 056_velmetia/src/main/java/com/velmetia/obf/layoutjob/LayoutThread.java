/*
 * Thread that runs EditPartLayout.applyLayout once and keeps the resulting command for the polling
 * job.
 */
package com.velmetia.obf.layoutjob;

import com.velmetia.diagrams.layout.EditPartLayout;
import com.velmetia.diagrams.connection.RoutingOptions;

import org.eclipse.gef.commands.Command;

public class LayoutThread extends Thread {
	
	private final EditPartLayout layoutModel;
	private final RoutingOptions layoutOptions;
	private final Object layoutInput;
	
	/**
	 * Both fields are volatile, and finished is written after resultCommand, so a reader that sees
	 * finished as true also sees the command; if applyLayout throws, finished stays false.
	 */
	private volatile boolean finished = false;
	private volatile Command resultCommand;
	
	public LayoutThread(EditPartLayout layoutModel, Object layoutInput,
			final RoutingOptions layoutOptions) {
		super("LayoutThread");
		this.layoutModel = layoutModel;
		this.layoutInput = layoutInput;
		this.layoutOptions = layoutOptions;
	}
	
	@Override
	public void run() {
		resultCommand = layoutModel.applyLayout(layoutInput, layoutOptions);
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public Command getResultCommand() {
		return resultCommand;
	}
}
