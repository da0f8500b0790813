package webreader;

// One channel, as DRtalk.getParsedChannels reads it.
public class channelData {
    public String name;
    public String source;
    public String id;
}
