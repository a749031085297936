package com.velmetia.diagram.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;

/**
 * A specialized palette root that allows the caller registry to insert and remove entries
 * based on a domain-specific key, rather than the palette entry id.
 */
public class PaletteRootWithEntries extends PaletteRoot
{

    /** Map from domain elements to palette entries. */
    private final Map<Object, PaletteEntry> entries = new LinkedHashMap<Object, PaletteEntry>();

    public PaletteRootWithEntries()
    {
        super();
    }

    /**
     * Registers the given entry with the specified key.
     */
    public void addEntry(Object key, PaletteEntry entry)
    {
        // Only records the mapping; it does not add the entry to the palette. A repeated key
        // replaces the earlier mapping.
        entries.put(key, entry);
    }

    /**
     * Removes the entry with the given key from the palette.
     */
    public void removeEntry(Object key)
    {
        PaletteEntry entry = entries.get(key);
        if (null != entry)
        {
            // Unknown keys are ignored. The entry is removed from its own parent, so it may sit in
            // any container, not only this root.
            entry.getParent().remove(entry);
            entries.remove(key);
        }
    }

    /**
     * Gets the entry with the given key.
     */
    public PaletteEntry getEntry(Object key)
    {
        return entries.get(key);
    }

}
