package com.velmetia.obf.dependency;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.uml2.uml.NamedElement;

/**
 * The type dependencies of source files, read from the Java model: a file's node is its
 * compilation unit, and it depends on each type it declares (nested member types included),
 * named by its Java package and enclosing types.
 */
public class DependencyGraph {

	/**
	 * The compilation unit of the file, <code>null</code> for a file that is no Java source.
	 */
	public ICompilationUnit getNode(FileModel file) {
		IFile resource = AdapterUtil.getAdapter(file, IFile.class);
		return resource == null ? null : JavaCore.createCompilationUnitFrom(resource);
	}

	/**
	 * One TYPE dependency for each type the compilation unit declares, in the order of the source;
	 * none for no unit or one that cannot be read.
	 */
	public List<Dependency> getDependencies(ICompilationUnit node) {
		List<Dependency> result = new ArrayList<Dependency>();
		if (node != null) {
			try {
				for (IType type : node.getAllTypes()) {
					result.add(new Dependency(DependencyKind.TYPE,
							type.getFullyQualifiedName('.').replace(".", NamedElement.SEPARATOR)));
				}
			} catch (JavaModelException e) {
				// a unit that cannot be read declares nothing known
			}
		}
		return result;
	}
}
