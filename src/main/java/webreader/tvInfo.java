package webreader;

// One program of a channel's schedule, as DRtalk.parseSchedule fills it.
public class tvInfo {
    public String Channel;
    public String Name;
    public String Program;
    public String ProgramInfo;
    public String ProgramInfoExt;
    public String PromoUrl;
    // yyyyMMddHHmmss in the default time zone
    public String StartTime;
    public String StopTime;
    public int EpisodeNo;
    public int EpisodeMax;
    public boolean repeat;
}
