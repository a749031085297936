package com.velmetia.obf.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Text source reading its content from a file.
 *
 */
public class FileSource extends TextSource {

    private final File file;

    /**
     * Create a new file source based on the given actual file.
     *
     * @param file the file which provides the actual content.
     * @throws FileNotFoundException when the given file doesn't exist
     */
    public FileSource(File file) throws FileNotFoundException {
        // The file is read in full before this.file is set, so getPath must not be reached during
        // construction.
        super(new FileInputStream(file));
        
        this.file = file;
    }

    @Override
    protected String getPath() {
        // A URI in ASCII form has non-ASCII characters percent-escaped and never contains
        // backslashes.
        return this.file.toURI().toASCIIString();
    }
}
