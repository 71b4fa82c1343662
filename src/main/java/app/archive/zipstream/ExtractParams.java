package app.archive.zipstream;

import app.archive.model.RtkConfig;

/**
 * What to extract from an archive: the entry (a name ending in a separator selects a folder), the
 * name to give it, where to put it, and the reader settings.
 */
public final class ExtractParams {
    public String entryName;
    public String targetName;
    public String outputPath;
    public RtkConfig config;
}
