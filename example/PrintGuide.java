import java.util.LinkedList;

import webreader.DRtalk;
import webreader.channelData;
import webreader.tvInfo;

// Prints the guide: the tv channels, then each channel's programs on each date from today on.
// Run after `mvn -B package`, as the README says.
public class PrintGuide {
    public static void main(String[] args) {
        DRtalk talk = new DRtalk();
        talk.printChannels();
        LinkedList<String> dates = talk.getUsefulBroadcastDates();
        LinkedList<channelData> channels = talk.getParsedChannels("tv");
        for (String date : dates) {
            for (channelData channel : channels) {
                System.out.println("== " + channel.name + " " + date);
                LinkedList<tvInfo> programs = new LinkedList<tvInfo>();
                talk.fillScheduleList(programs, date, channel.source);
                for (tvInfo program : programs) {
                    System.out.println(program.StartTime + "-" + program.StopTime + " " + program.Program
                            + " (" + program.EpisodeNo + "/" + program.EpisodeMax + ")"
                            + (program.repeat ? " rerun" : "")
                            + " | " + program.ProgramInfo + " | " + program.ProgramInfoExt);
                }
            }
        }
    }
}
