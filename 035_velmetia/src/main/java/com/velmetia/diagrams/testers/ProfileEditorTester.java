package com.velmetia.diagrams.testers;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.uml2.uml.Profile;

/**
 * A property tester used to check if the diagram in the current editor is a UML profile diagram.
 */
public class ProfileEditorTester
        extends PropertyTester {

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     *      java.lang.String, java.lang.Object[], java.lang.Object)
     */
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        // Only the "isEditingProfile" property is answered; any other property, or a receiver that
        // is not a ClassDiagramEditor, yields false whatever expectedValue says.
        if ("isEditingProfile".equals(property)) {
            if (receiver instanceof ClassDiagramEditor) {
                ClassDiagramEditor classDiagramEditor =
                        (ClassDiagramEditor) receiver;
                return isProfileDiagram(classDiagramEditor);
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the open UML diagram is a profile diagram.
     * 
     * @param diagramEditor
     *            the UML diagram to check.
     * @return <code>true</code> if the open UML diagram is a profile diagram.
     */
    public static boolean isProfileDiagram(DiagramEditor diagramEditor) {
        // The diagram counts as a profile diagram exactly when its namespace is a UML Profile; a
        // null namespace gives false.
        Object namespace = diagramEditor.getPackage();
        return namespace instanceof Profile;
    }
}
