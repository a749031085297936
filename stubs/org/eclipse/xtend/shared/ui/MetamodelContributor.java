/*
 * Stand-in for org.eclipse.xtend.shared.ui.MetamodelContributor (org.eclipse.xtend.shared.ui, not
 * served): contributes the metamodels an Xtend/Xpand project's type system knows.
 */
package org.eclipse.xtend.shared.ui;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.typesystem.MetaModel;

public interface MetamodelContributor {

	MetaModel[] getMetamodels(IJavaProject project, TypeSystem typeSystem);
}
