package com.velmetia.codegen.oaw.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.xpand2.output.FileHandle;
import org.eclipse.xpand2.output.Outlet;

import com.velmetia.obf.merge.MergeFile;
import com.velmetia.obf.merge.MergeRegion;

/**
 * Outlet that never writes files itself; it hands each file's content and regions to the writer as
 * a MergeFile.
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
        // Entries are keyed by the target file's name alone, without its directory.
        String filepath = fileHandle.getTargetFile().getName();
        Object existingFileObj = writer.getMergeFile( filepath );
        List<MergeRegion> mergeRules = getPendingEdits(fileHandle);
        
        List<MergeRegion> preservedRegions = writer.getProtectedRegions( fileHandle );
        
        // In append mode the new content goes after the existing one, so new regions are shifted
        // by its length, e.g. by 120 for 120 existing characters.
        if( isAppend() && existingFileObj instanceof MergeFile )
        {
        	MergeFile existingFileInfo = (MergeFile) existingFileObj;
        	String existingContent = existingFileInfo.getContent();
        	
        	int pos = existingContent.length();
        	for( MergeRegion e : mergeRules )
        	    e.shift(pos);

            for( MergeRegion r : preservedRegions )
            	r.shift(pos);
                        	
        	List<MergeRegion> allRules = existingFileInfo.getRegions();

        	if( !allRules.isEmpty() && !mergeRules.isEmpty() )
        	{
                MergeRegion r1 = mergeRules.get( 0 );
                MergeRegion r2 = allRules.get( allRules.size()-1 );

                // When the last existing region reaches the first new one, the old region is
                // stretched to the new end and the new one dropped.
                if( r2.getEnd() >= r1.getStart() )
                {
                	r2.setEnd( r1.getEnd() );
                	mergeRules.remove( 0 );
                }
        	}
        	
        	// The existing MergeFile's lists are extended in place and reused.
        	allRules.addAll( mergeRules );
        	
            List<MergeRegion> allProtectedRegions = existingFileInfo.getProtectedRegions();
            allProtectedRegions.addAll( preservedRegions );
            
        	writer.putMergeFile( filepath , new MergeFile(existingContent + newContent, allRules, allProtectedRegions ) );
        }
        else
        {
        	writer.putMergeFile( filepath, new MergeFile( newContent, mergeRules, preservedRegions ) );
        }
        // Because false is always returned, afterClose runs and the pending edits are dropped
        // here.
        afterClose(fileHandle);
        pendingEdits.remove(fileHandle);

        return false;
    }

    private Map<FileHandle, List<MergeRegion>> pendingEdits = new LinkedHashMap<FileHandle, List<MergeRegion>>();

    public List<MergeRegion> getPendingEdits(FileHandle fileHandle)
    {
        // An empty list is created and registered on first request, so edits added to it are
        // picked up later by shouldWrite.
        List<MergeRegion> edits = pendingEdits.get(fileHandle);
        if( edits == null )
        {
        	edits = new ArrayList<MergeRegion>();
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
