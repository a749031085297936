/*
 * Collects link tasks for one interaction element, drops those that need not run, runs the rest
 * under one progress monitor and reports the elements the tasks were added for. setElement must be
 * called before addTask or removeTask, because both add or remove the group's current element on
 * the task's element list.
 */
package com.velmetia.mylyn.linking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class LinkTaskGroup {
	
	private final List<LinkTask<?>> tasks = new ArrayList<>();
	
	private IInteractionElement element;
	
	public List<LinkTask<?>> getTasks() {
		return Collections.unmodifiableList(tasks);
	}
	
	/**
	 * Drops all tasks that do not need to run and tells whether any task is left.
	 */
	public boolean shouldRun() {
		Iterator<LinkTask<?>> iter = tasks.iterator();
		while (iter.hasNext()) {
			LinkTask<?> task = iter.next();
			if (!task.shouldRun()) {
				iter.remove();
			}
		}
		return !tasks.isEmpty();
	}
	
	public void run(IProgressMonitor monitor) {
		// Each task gets one unit of work; with no tasks the monitor gets zero work and the loop
		// is skipped.
		SubMonitor pm = SubMonitor.convert(monitor, tasks.size());
		for (LinkTask<?> task : tasks) {
			SubMonitor taskMonitor = pm.newChild(1);
			task.execute(taskMonitor);
			taskMonitor.done();
		}
		pm.done();
	}
	
	public Collection<IInteractionElement> getLinkedElements() {
		// A LinkedHashSet drops elements shared by several tasks while keeping first-seen order.
		Collection<IInteractionElement> elements = new LinkedHashSet<>();
		for (LinkTask<?> task : tasks) {
			elements.addAll(task.getElements());
		}
		return elements;
	}
	
	public void addTask(LinkTask<?> task) {
		// A task equal to one already held is kept only once in the list.
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
		task.getElements().add(element);
	}
	
	public void removeTask(LinkTask<?> task) {
		tasks.remove(task);
		task.getElements().remove(element);
	}
	
	protected void setElement(IInteractionElement element) {
		this.element = element;
	}
	
	public static abstract class LinkTask<X> {
		
		private final List<IInteractionElement> elements = new ArrayList<>(1);
		
		public abstract boolean shouldRun();
		
		public abstract void execute(IProgressMonitor monitor);
		
		public abstract String getName();
		
		protected List<IInteractionElement> getElements() {
			return elements;
		}
	}
}
