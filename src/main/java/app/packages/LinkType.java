package app.packages;

/** Kind of dependency list a package's version folder holds: link.txt (TEXT), link.json (JSON) or none. */
public enum LinkType {
    NONE,
    TEXT,
    JSON
}
