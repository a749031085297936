package com.velmetia.layouttree;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.collections.FilterIterator;
import com.velmetia.features.Adornment;
import com.velmetia.features.ReferenceKind;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.template.util.TemplateUtil;

import java.util.Iterator;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * A node in the layout tree
 *
 */
public class LayoutNode extends AbstractLayoutNode<ISyntaxElement>
{
    /**
     * The name of this element
     */
    private String name;

    /**
     * @see AbstractLayoutNode#AbstractLayoutNode(Object, com.velmetia.layout.LayoutNode)
     */
    public LayoutNode(ISyntaxElement syntaxElement, com.velmetia.layout.LayoutNode<ISyntaxElement> key)
    {
        super(syntaxElement, key);
    }

    /**
     * Get the children of this generic node
     * @return the children whose parent is this node
     */
    @AccessDescriptor(name = "childrenSet", partner = "parent", kind = ReferenceKind.TO_MANY, adornment = Adornment.COMPOSITION)
    public Iterator<LayoutNode> iteratorOfChildrenSet()
    {
        // Keeps only those children whose unique parent is this node, so a node listed under more
        // than one parent is reported only by the node that owns it.
        return new FilterIterator(getChildren().iterator())
        {
            protected boolean isChildOfParent(LayoutNode child)
            {
                if (child.getParent() == LayoutNode.this)
                {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean accept(Object child)
            {
                // Every child must be a LayoutNode, or iteration fails with a ClassCastException.
                return isChildOfParent((LayoutNode) child);
            }
        };
    }

    /**
     * This operation is unsupported and always throws.
     * @param toBeAdded the element to add
     */
    public void addToChildrenSet(LayoutNode toBeAdded)
    {
        // The childrenSet association is read-only here; children come from the underlying tree
        // and cannot be changed through this view.
        throw new UnsupportedOperationException();
    }

    /**
     * This operation is unsupported and always throws.
     * @param toBeRemoved the element to remove
     */
    public void removeFromChildrenSet(LayoutNode toBeRemoved)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the size of the childrenSet set.
     */
    public int sizeOfChildrenSet()
    {
        int count = 0;
        // Walks the filtered iterator on every call, so the cost grows with the number of
        // children. The result matches iteratorOfChildrenSet, not getChildren().size().
        for (Iterator iterator = iteratorOfChildrenSet(); iterator.hasNext(); iterator.next())
        {
            ++count;
        }
        return count;
    }

    /**
     * Get the parent
     * @return this node's parent or null if this node has no parent
     */
    @AccessDescriptor(name = "parent", partner = "childrenSet", kind = ReferenceKind.TO_ONE, adornment = Adornment.PARENT)
    public LayoutNode getParent()
    {
        // The unique parent must be a LayoutNode or null, or this cast throws.
        return (LayoutNode) getUniqueParent();
    }

    /**
     * @see AbstractLayoutNode#createLayoutNode(Object, com.velmetia.layout.LayoutNode)
     */
    @Override
    public AbstractLayoutNode<ISyntaxElement> createLayoutNode(ISyntaxElement t, com.velmetia.layout.LayoutNode<ISyntaxElement> key)
    {
        // A null element is not an AbstractDefinition, so it gets a plain LayoutNode.
        if (t instanceof AbstractDefinition)
            return new DefinitionNode(t, key);
        return new LayoutNode(t, key);
    }

    /**
     * Creates a datastore containing the data of this element
     * @param parent The parent to attach the new layout store node to.
     */
    public CodeLayout createDataStore(CodeLayout parent)
    {
        // Attaches the new store node to parent. For a node with no element, the file name is
        // empty, the start is 0 and the name is null.
        SourceRefElement dataStore= LayoutStoreFactory.eINSTANCE.createTable();
        dataStore.setParent(parent);
        dataStore.setFileName(getFileName());
        dataStore.setClassName(getClassName());
        dataStore.setName(getName());
        dataStore.setStart(getStart());
        return dataStore;
    }

    /**
     * Gets the filename of the associated element
     * @return the filename or empty string if none
     */
    public String getFileName()
    {
        final ISyntaxElement element= getT();
        // Returning an empty string instead of null keeps the text "null" out of getName and the
        // data store.
        return (element == null) ? "" : element.getFileName(); //$NON-NLS-1$
    }

    /**
     * Builds the name from class name, file name and location of the
     * associated element and caches it.
     * @return the name or null if no associated element
     */
    public String getName()
    {
        if (this.name == null)
        {
            ISyntaxElement t = getT();
            if (t != null)
            {
                StringBuilder sb= new StringBuilder();
                sb.append(getClassName());
                sb.append("@"); //$NON-NLS-1$
                sb.append(getFileName());
                sb.append(":"); //$NON-NLS-1$
                sb.append(TemplateUtil.describeElement(t));
                this.name = sb.toString();
            }
        }
        return this.name;
    }

    /**
     * Gets the offset
     * @return the offset or 0 if no associated element
     */
    public int getStart()
    {
        final ISyntaxElement element= getT();
        return (element == null) ? 0 : element.getStart();
    }

    @Override
    public String toString()
    {
        // May return null when there is no element.
        return getName();
    }

}
