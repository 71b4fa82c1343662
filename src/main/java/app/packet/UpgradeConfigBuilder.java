package app.packet;

public final class UpgradeConfigBuilder {
    public int type;
    public String path;
    public String extension;
}
