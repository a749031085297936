/*
 * Mutable holder passed between the tools of a combined tool, so they share the same editor, last
 * mouse event, drag mode, source and target parts, current tool and viewer. It offers plain
 * getters and setters with no checks or synchronization. Every field is null until set, so readers
 * must allow for null.
 */
package com.velmetia.obf.tools;

import com.velmetia.diagrams.tools.UniversalTool;

import com.velmetia.diagrams.editor.DiagramEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.events.MouseEvent;

/**
 * Shared context between tools that are parts of combined tool.
 */
public class ToolContext<T extends DiagramEditor>
{
    private T model;
    /**
     * The most recent SWT mouse event stored by a tool; it is not copied, so later changes to the
     * event object show here.
     */
    private MouseEvent mouseEvent;
    /**
     * Drag state as defined by UniversalTool.
     */
    private UniversalTool.DragState mode;
    private EditPart sourcePart;
    private EditPart targetPart;
    /**
     * The tool currently handling input among the combined tools.
     */
    private UniversalTool<?> currentTool;
    private EditPartViewer viewer;

    public void setModel(T aModel)
    {
        this.model = aModel;
    }
    
    public T getModel()
    {
        return model;
    }

    public MouseEvent getMouseEvent()
    {
        return mouseEvent;
    }

    public void setMouseEvent(MouseEvent aMouseEvent)
    {
        this.mouseEvent = aMouseEvent;
    }

    public UniversalTool.DragState getMode()
    {
        return mode;
    }

    public void setMode(UniversalTool.DragState aMode)
    {
        this.mode = aMode;
    }

    public EditPart getSourcePart()
    {
        return sourcePart;
    }

    public void setSourcePart(EditPart aSourcePart)
    {
        this.sourcePart = aSourcePart;
    }

    public EditPart getTargetPart()
    {
        return targetPart;
    }

    public void setTargetPart(EditPart aTargetPart)
    {
        this.targetPart = aTargetPart;
    }

    public UniversalTool<?> getCurrentTool()
    {
        return currentTool;
    }

    public void setCurrentTool(UniversalTool<?> aCurrentTool)
    {
        this.currentTool = aCurrentTool;
    }

    public EditPartViewer getViewer()
    {
        return viewer;
    }

    public void setViewer(EditPartViewer aViewer)
    {
        this.viewer = aViewer;
    }
}
