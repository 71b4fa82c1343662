package app.stats;

public class ChannelStats {
}
