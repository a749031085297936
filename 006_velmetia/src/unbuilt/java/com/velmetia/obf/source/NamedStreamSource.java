package com.velmetia.obf.source;

import java.io.InputStream;

/**
 * Text source read from a stream and known under the given name.
 *
 */
public class NamedStreamSource extends TextSource
{

    private String name;

    public NamedStreamSource(InputStream stream, String name) {
        super(stream);

        this.name = name;
    }

    @Override
    protected String getPath() {
        // The given name is the path as is; getName still turns any backslashes into slashes.
        return this.name;
    }
}
