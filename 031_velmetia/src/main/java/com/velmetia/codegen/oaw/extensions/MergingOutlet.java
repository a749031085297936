/*
 * Stores each finished file as a global variable of the WhitespacePreservingOutput, keyed by the
 * target file's name without its directory. In append mode, output for a name already stored is
 * appended to the earlier text and its ranges are moved past it. setWriter has to be called before
 * the first shouldWrite, since shouldWrite uses the writer on every call.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;

import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.codegen.observed.FileCodeResult;
import com.velmetia.codegen.observed.Range;

/**
 * Outlet that never writes files itself; it hands each file's content and regions to the writer as
 * a FileCodeResult.
 */
public class MergingOutlet extends Outlet
{
    public MergingOutlet()
    {
        super();
    }

    public MergingOutlet(String path)
    {
        super(path);
    }

    @Override
    public boolean shouldWrite(FileHandle fileHandle)
    {
        if( !super.shouldWrite(fileHandle) )
            return false;
        
        String newContent = fileHandle.getBuffer().toString();
        String filepath = fileHandle.getTargetFile().getName();
        Object existingFileObj = writer.getGlobalVar( filepath );
        // Ranges that were collected for this handle through getPendingEdits.
        List<Range> mergeRules = getPendingEdits(fileHandle);
        
        List<ElementRange> preservedRegions = writer.getPositions( fileHandle );
        
        if( isAppend() && existingFileObj instanceof FileCodeResult )
        {
        	FileCodeResult existingFileInfo = (FileCodeResult) existingFileObj;
        	String existingContent = existingFileInfo.getCode();
        	
        	// The new text will follow the existing content, so its ranges are moved by that
        	// content's length.
        	int pos = existingContent.length();
        	for( Range e : mergeRules )
        	    e.move(pos);

            for( ElementRange r : preservedRegions )
            	r.move(pos);
                        	
        	List<Range> allRules = existingFileInfo.getChanges();

        	// If the last stored range reaches the first new one, the two are joined: for example,
        	// a stored 80..120 and a new 120..140 become one range 80..140, and the new range is
        	// dropped.
        	if( !allRules.isEmpty() && !mergeRules.isEmpty() )
        	{
                Range r1 = mergeRules.get( 0 );
                Range r2 = allRules.get( allRules.size()-1 );

                if( r2.getEnd() >= r1.getStart() )
                {
                	r2.setEnd( r1.getEnd() );
                	mergeRules.remove( 0 );
                }
        	}
        	
        	// The existing FileCodeResult's lists are extended in place and reused.
        	allRules.addAll( mergeRules );
        	
            List<ElementRange> allProtectedRegions = existingFileInfo.getFileChanges();
            allProtectedRegions.addAll( preservedRegions );
            
        	writer.storeGlobalVar( filepath , new FileCodeResult(existingContent + newContent, allRules, allProtectedRegions ) );
        }
        else
        {
        	writer.storeGlobalVar( filepath, new FileCodeResult( newContent, mergeRules, preservedRegions ) );
        }
        // The framework will not write this handle, so afterClose is called here; the handle's
        // edits are then removed from the map.
        afterClose(fileHandle);
        pendingEdits.remove(fileHandle);

        // False means the framework itself never writes the file.
        return false;
    }

    private Map<FileHandle, List<Range>> pendingEdits = new LinkedHashMap<FileHandle, List<Range>>();

    /**
     * Creates the list on first use for a handle and returns the stored list itself, so ranges
     * callers add to it are seen by shouldWrite.
     */
    public List<Range> getPendingEdits(FileHandle fileHandle)
    {
        List<Range> edits = pendingEdits.get(fileHandle);
        if( edits == null )
        {
        	edits = new ArrayList<Range>();
        	pendingEdits.put( fileHandle, edits );
        }
        return edits;
    }
    
    public WhitespacePreservingOutput getWriter()
    {
    	return writer;
    }
    private WhitespacePreservingOutput writer;

    public void setWriter(WhitespacePreservingOutput writer)
    {
    	this.writer = writer;
    }
}
