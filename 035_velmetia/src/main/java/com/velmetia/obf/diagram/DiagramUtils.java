/*
 * Maps the visibility symbols "+", "-", "#" and "~" to icon paths for properties and operations.
 * It reads two string preferences for the default source and target role cardinality from the
 * plugin's preference store. It also steps from one association end to the other end or to the
 * classifier on the far side. Every method is static and keeps no state.
 */
package com.velmetia.obf.diagram;

import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.Classifier2;

public class DiagramUtils
{
	public static String propertyVisibilityIcon(String visibility)
	{
		// Stays null for any other symbol, null included, because the literal is the receiver of
		// equals; callers must handle a null path.
		String iconPath = null;
		if ("+".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PublicProperty");
		}
		else if ("-".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PrivateProperty");
		}
		else if ("#".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.ProtectedProperty");
		}
		else if ("~".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PackageProperty");
		}
		return iconPath;
	}

	public static String operationVisibilityIcon(String visibility)
	{
		// Uses the same symbol table as propertyVisibilityIcon but returns the operation icons.
		String iconPath = null;
		if ("+".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PublicOperation");
		}
		else if ("-".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PrivateOperation");
		}
		else if ("#".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.ProtectedOperation");
		}
		else if ("~".equals(visibility))
		{
			iconPath = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PackageOperation");
		}
		return iconPath;
	}

	public static String defaultSourceRoleCardinality()
	{
		return DiagramPlugin.getInstance().getPreferenceStore().getString("com.velmetia.diagrams.classdiagram.gef.DefaultSourceRoleCardinality");
	}

	public static String defaultTargetRoleCardinality()
	{
		return DiagramPlugin.getInstance().getPreferenceStore().getString("com.velmetia.diagrams.classdiagram.gef.DefaultTargetRoleCardinality");
	}

	public static AssociationEnd getOppositeEnd(AssociationEnd end)
	{
		// An end with an association ref counts as the source, so its opposite is the pair's
		// target end. Otherwise its owned end supplies the pair and the opposite is the source
		// end. The end must have one of the two set, or assoc stays null.
		boolean isSource = true;
		AssociationEndPair assoc = end.getAssociationRef();
		if (assoc == null)
		{
			assoc = end.getOwnedEnd();
			isSource = false;
		}
		AssociationEnd opposite;
		if (isSource)
		{
			opposite = assoc.getTargetEnd();
		}
		else
		{
			opposite = assoc.getSourceEnd();
		}
		return opposite;
	}

	public static Classifier2 getOppositeType(AssociationEnd end)
	{
		// Chooses the side the same way as getOppositeEnd, but returns the classifier at the far
		// end rather than the end itself.
		boolean isSource = true;
		AssociationEndPair assoc = end.getAssociationRef();
		if (assoc == null)
		{
			assoc = end.getOwnedEnd();
			isSource = false;
		}
		Classifier2 oppositeType;
		if (isSource)
		{
			oppositeType = assoc.getTarget();
		}
		else
		{
			oppositeType = assoc.getSource();
		}
		return oppositeType;
	}

	public static boolean isSourceEnd(AssociationEnd end)
	{
		// Compares by identity, so this is true only when the end is the very object its
		// association ref names as source. An end with no association ref is never a source end.
		return end.getAssociationRef() != null && end.getAssociationRef().getSourceEnd() == end;
	}
}
