/*
 * Xpand outlet that places generated files inside a workspace container instead of under a
 * file-system path. createFileHandle resolves a relative name to an IFile and wraps it in a
 * ProjectFileHandle, which later writes back through this outlet.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xpand2.output.VetoException;
import org.eclipse.xpand2.output.VetoStrategy;
import org.eclipse.xpand2.output.VetoStrategy2;

public class ContainerOutlet extends Outlet {

	private IContainer container;

	public ContainerOutlet(IContainer container) {
		this.container = container;
	}

	public IContainer getContainer() {
		return container;
	}

	public void setContainer(IContainer container) {
		this.container = container;
	}

	public FileHandle createFileHandle(String filename) throws VetoException {
		if (container == null)
			throw new VetoException("No container for path " + filename);
		IFile file = container.getFile(new Path(filename));
		ProjectFileHandle fh = new ProjectFileHandle(this, file);
		// Only strategies that implement VetoStrategy2 are asked, before the file is opened; the
		// first veto aborts creation with the file name as message.
		Iterator<VetoStrategy> iterator = vetoStrategies.iterator();
		while (iterator.hasNext()) {
			VetoStrategy vs = iterator.next();
			if (vs instanceof VetoStrategy2) {
				if (((VetoStrategy2) vs).hasVetoBeforeOpen(fh))
					throw new VetoException(filename);
			}
		}
		// Counted only once no strategy has vetoed.
		incFilesCreated();
		return fh;
	}

	public String getPath() {
		throw new UnsupportedOperationException();
	}

	public void setPath(String path) {
		throw new UnsupportedOperationException();

	}
	
	@Override
	public String getFileEncoding() {
		// An explicitly set encoding wins; otherwise the container's default charset is used, and
		// a CoreException from it yields null.
		String encoding = super.getFileEncoding();
		if (null != encoding) {
			return encoding;
		}
		try {
			return this.container.getDefaultCharset();
		} catch (CoreException e) {
			return null;
		}
	}

}
