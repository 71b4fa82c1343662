package app.packages;

/** The dependency file of a package: its path and whether it is link.txt or link.json. */
public class LinkInfo {
    public String path;
    public LinkType type;
}
