package com.velmetia.obf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Reads the text of workspace files and streams.
 */
public final class FileContentReader {

	private FileContentReader() {
	}

	/**
	 * Reads the file's text in the file's charset, after refreshing it from the file system if
	 * refresh is set.
	 */
	public static String readContent(IFile file, boolean refresh, IProgressMonitor monitor) throws CoreException {
		if (refresh) {
			file.refreshLocal(IResource.DEPTH_ZERO, monitor);
		}
		InputStream in = file.getContents(true);
		try {
			return new String(readBytes(in), file.getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.codegen", e.getMessage(), e));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.codegen", e.getMessage(), e));
		}
	}

	/**
	 * Reads the whole stream as text in the default charset and closes it; null if it cannot be
	 * read.
	 */
	public static String readContents(InputStream in) {
		try {
			return new String(readBytes(in));
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
