/*
 * Caches, per IStorage, the offset mappings recorded while a template is rewritten, optionally
 * formatted, parsed again and passed through NbspStripper. loadTemplate reads the storage in its
 * charset, buildEntry runs both parse passes, and entries are kept in a most-recently-used list
 * capped at 100. getCachedTemplate rejects an entry whose modification stamp changed. The static
 * offset helpers apply the mappings in the order the stages ran.
 */
package com.velmetia.template.cache;

import com.velmetia.codegen.util.ResourceUtil;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.util.OffsetMapper;
import com.velmetia.xpandpp.template.XpandConverter;
import com.velmetia.obf.format.NbspStripper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.jface.preference.IPreferenceStore;

import com.velmetia.xpandpp.ui.XpandppPlugin;
import com.velmetia.obf.xpand.ErrorCollector;
import com.velmetia.obf.xpand.XpandTemplateParser;
import com.velmetia.obf.format.TemplateFormatter;
import com.velmetia.text.regions.RegionReplacer;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.preferences.FormatPreferenceInitializer;
import com.velmetia.xpandpp.rewrite.AbstractRewriter;
import com.velmetia.xpandpp.rewrite.RegionRewriter;
import com.velmetia.xpandpp.rewrite.StatementRewriter;

public class TemplateCache 
{
	/**
	 * Once this many storages are cached, loading another one evicts the least recently used.
	 */
	private static final int maxCacheSize = 100;
	
	private static TemplateCache instance = null;
	
	public static TemplateCache getInstance()
	{
		if (instance==null)
			instance = new TemplateCache();
		return instance;
	}
	
	enum ConversionMode
	{
		TO_XPAND,
		TO_XPANDPP
	}		
	
	public static class CacheEntry
	{		
		/**
		 * This is the resource modification stamp at load time, or -1 for storages that are not
		 * resources.
		 */
		final long timestamp;
		
		/**
		 * rewriteItems holds the StatementRewriter changes on the original text, and formatItems
		 * holds the formatter changes on the rewritten text. Each array is sorted, and it is empty
		 * when its stage did not run.
		 */
		final TextRegion[] rewriteItems;
		final TextRegion[] formatItems;
		/**
		 * parsedItems holds the RegionRewriter changes on the formatted text, and commentItems
		 * holds the regions NbspStripper reports.
		 */
		final TextRegion[] parsedItems;
		final TextRegion[] commentItems;		
		
		CacheEntry (long timestamp,					
					TextRegion[] tiXPP, 
				    TextRegion[] tiFormat, 
				    TextRegion[] tiParse, 
				    TextRegion[] tiComment)
		{
			this.timestamp = timestamp;
			this.rewriteItems = tiXPP;
			this.formatItems = tiFormat;
			this.parsedItems = tiParse;
			this.commentItems = tiComment;
		}
	}

	/**
	 * cache and recentStorages hold the same keys, so every insert or removal updates both.
	 */
	private final Map<IStorage, CacheEntry> cache = new HashMap<IStorage,CacheEntry>();
	// most recently used storages first
	private final LinkedList<IStorage> recentStorages = new LinkedList<IStorage>();	
	
	private final ErrorCode errorHandler = new ErrorCode()
	{
		public String getMessage()
		{
			return "Cannot unparse file";
		}
		public ErrorCode.ErrorCategory getCategory()
		{
			return ErrorCode.ErrorCategory.ERROR;
		}
		public String getPlugin()
		{
			return "com.velmetia.xpandpp.ui";
		}
	};	
	
	public TemplateCache()
	{
	}
		
	/**
	 * A cached entry that is still current is returned; otherwise the file is read and parsed
	 * again, and null is returned on failure.
	 */
	public CacheEntry getTemplate(final IFile file)
	{
		CacheEntry entry = getCachedTemplate(file);
		if (entry!=null)
			return entry;
		return loadTemplate(file);
	}
		
	public CacheEntry loadTemplate(final IStorage storage)
	{
		try
		{
			// UTF-8 is used when the storage does not declare a charset or returns null for it.
			String charSet = "UTF-8";
			
			if (storage instanceof IEncodedStorage)
			{
				IEncodedStorage es = (IEncodedStorage) storage;				
				String storageCharSet = es.getCharset();
				if (storageCharSet != null)
					charSet = storageCharSet;
			}		
			
			String fqn;
			// Workspace files get their name through XpandConverter.resolveFqn, while other
			// storages use the raw OS path.
			if (storage instanceof IFile)
				fqn = XpandConverter.resolveFqn(storage.getFullPath().toOSString());
			else
				fqn = storage.getFullPath().toOSString();

			ResourceUtil.ResourceInfo resInfo = ResourceUtil.getResourceInfo(storage);
			
			InputStream contents = storage.getContents();
			Reader reader = null;
			try
			{
				reader = new InputStreamReader(contents, charSet);
			}
			finally
			{
				// reader is null only if the InputStreamReader constructor threw, for example on
				// an unknown charset. In that case the stream is closed here; otherwise readAll
				// closes it through the reader.
				if (reader == null)
					contents.close();
			}
			CacheEntry entry = buildEntry(fqn, readAll(reader), resInfo, getModificationStamp(storage), false);			
			if (entry != null)
			{
				// evict the least recently used storage when the cache is full
				if (recentStorages.size()>=maxCacheSize)
				{
					IStorage rc = recentStorages.removeLast();
					cache.remove(rc);
				}

				// Removing before addFirst keeps each storage in the list only once, at the front.
				recentStorages.remove(storage);
				recentStorages.addFirst(storage);
				cache.put(storage, entry);
			}
			return entry;						
		}
		catch (Exception e)
		{
			// After a failure any older entry is dropped, so a later lookup cannot return mappings
			// for text that no longer loads.
			recentStorages.remove(storage);
			cache.remove(storage);
			ErrorReporter.getInstance().logError(errorHandler, e);
		}
		return null;
	}
	
	private long getModificationStamp(IStorage storage)
	{
		if (storage instanceof IResource)
			return ((IResource) storage).getModificationStamp(); 
		return -1;
	}
	
	/**
	 * Returns the cached entry, or null if there is none or the storage
	 * was modified since it was cached.
	 */
	public CacheEntry getCachedTemplate(IStorage storage)
	{
		CacheEntry entry = cache.get(storage);
		if (entry==null)
			return null;
		// A stale entry stays in the map until loadTemplate replaces it or eviction removes it.
		if (getModificationStamp(storage) != entry.timestamp)
			return null;

		recentStorages.remove(storage);
		recentStorages.addFirst(storage);

		return entry;
	}
	
	/**
	 * Builds an entry from text the caller supplies without caching it, and noAutoFormat
	 * suppresses formatting regardless of the preferences.
	 */
	public CacheEntry parseTemplate(final String inFQN, 
								final String inText,
							    ResourceUtil.ResourceInfo inResInfo,
							    long timestamp,
							    final boolean noAutoFormat)
	{
		try
		{
			return buildEntry(inFQN, inText, inResInfo, timestamp, noAutoFormat);
		}
		catch (Exception e)
		{
			ErrorReporter.getInstance().logError(errorHandler, e);
		}
		return null;
	}
	
	/**
	 * Rewrites and optionally formats the text, then parses the result again,
	 * collecting the offset mappings of each step.
	 */
	private CacheEntry buildEntry(String inFQN, String inText, ResourceUtil.ResourceInfo inResInfo, long timestamp, boolean noAutoFormat)
	{
		String formatText   			 = "";
		final TextRegion [] tiRewrite;
		final TextRegion [] tiFormat;
		final TextRegion [] tiParse;
		final TextRegion [] tiComment; 	
		
		// If the raw text does not parse, rewriting and formatting are skipped, and the second
		// parse runs on the unchanged text with empty rewrite and format mappings.
		Template xteTemplate = tryParse(inFQN, inText);
		if (xteTemplate!=null)
		{
			xteTemplate.setFullyQualifiedName(inFQN);
			AbstractRewriter rewriter = new StatementRewriter(inResInfo);
			rewriter.walk(xteTemplate);
			
			List<TextRegion> tiList = rewriter.getChanges();								
			tiRewrite = tiList.toArray(new TextRegion[tiList.size()]);
			
			formatText = RegionReplacer.getInstance().replaceRegions(inText, rewriter.getChanges(), true);

			IPreferenceStore ps = XpandppPlugin.getDefault().getPreferenceStore();
			boolean doAutoFormat 		     = ps.getBoolean(FormatPreferenceInitializer.doAutoFormatKey);
			int indentSize 					 = ps.getInt(FormatPreferenceInitializer.autoIndentSizeKey);

			// For example, a width of 0 set on the preference page leaves formatText as rewritten
			// and tiFormat empty.
			if (!noAutoFormat && doAutoFormat && indentSize>0)
			{
				List<TextRegion> ml = new LinkedList<TextRegion>();				
				formatText = TemplateFormatter.format(formatText, ml, indentSize, 0, null);
				tiFormat = ml.toArray(new TextRegion[ml.size()]);				
			}
			else
				tiFormat = new TextRegion[]{};
		}
		else
		{
			formatText = inText;
			tiFormat = tiRewrite =  new TextRegion[]{};
		}

		Template xptTemplate = this.tryParse(inFQN, formatText);
		if (xptTemplate!=null)
		{
			xptTemplate.setFullyQualifiedName(inFQN);
			AbstractRewriter rewriter = new RegionRewriter(inResInfo);
			rewriter.walk(xptTemplate);

			List<TextRegion> tiList = rewriter.getChanges();								
			tiParse = tiList.toArray(new TextRegion[tiList.size()]);
				
			String commentedText = RegionReplacer.getInstance().replaceRegions(formatText, rewriter.getChanges(), true);

			List<TextRegion> mb2 = new LinkedList<TextRegion>();				
			// Only the mappings collected in mb2 are kept in the entry.
			NbspStripper.stripNbsp(commentedText,mb2);
			tiComment = mb2.toArray(new TextRegion[mb2.size()]);				
		}
		else
			tiComment = tiParse =  new TextRegion[]{};

				// The mapping arrays are sorted by TextRegion's natural order before OffsetMapper
				// uses them.
				Arrays.sort(tiRewrite);
		Arrays.sort(tiFormat);
		Arrays.sort(tiParse);
		Arrays.sort(tiComment);	

		return new CacheEntry(timestamp, tiRewrite, tiFormat, tiParse, tiComment);
	}
	
	private static Template tryParse(String inFQN, String inText)
	{
		ErrorCollector col = new ErrorCollector();
		StringReader in = new StringReader(inText);
		Template xteTemplate = XpandTemplateParser.file(in, inFQN, col);
		// A template returned by the parser still counts as a failure when the collector recorded
		// errors.
		if (xteTemplate!=null && !col.hasErrors())
		{
			final String fqn = XpandConverter.resolveFqn(inFQN);
			if (fqn != null)
				xteTemplate.setFullyQualifiedName(fqn);
			return xteTemplate;
		}
		return null;
	}

	/**
	 * Maps an offset in the original text to the formatted text, and the format shift is looked up
	 * at the already rewritten offset. For example, 40 with a rewrite shift of +6 becomes 46, and
	 * a format shift of -2 at 46 gives 44.
	 */
	public static int getOffsetAfterRewrite(final int inOldOffset, final CacheEntry entry)
	{
		int offs = inOldOffset;
		offs += OffsetMapper.getOffsetShift(offs, entry.rewriteItems);
		offs += OffsetMapper.getOffsetShift(offs, entry.formatItems);
		return offs;
	}

	/**
	 * Maps an offset in the formatted text through the RegionRewriter changes and then the
	 * NbspStripper regions.
	 */
	public static int getOffsetAfterParse(final int inOldOffset, final CacheEntry entry)
	{
		int offs = inOldOffset;
		offs += OffsetMapper.getOffsetShift(offs, entry.parsedItems);
		offs += OffsetMapper.getOffsetShift(offs, entry.commentItems);
		return offs;
	}

	private static String readAll(Reader in) throws IOException
	{
		try
		{
			StringBuilder sb = new StringBuilder(256*1024);
			char buffer[] = new char[16*1024];
			int read;
			// The loop ends when read returns -1 at end of stream, and the finally block always
			// closes the reader and the underlying stream.
			while ((read=in.read(buffer))>0)
				sb.append(buffer, 0, read);		
			return sb.toString();
		}
		finally
		{
			in.close();
		}
	}
}
