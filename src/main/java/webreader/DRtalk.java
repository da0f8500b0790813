package webreader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the TV guide JSON over plain HTTP sockets. Each get method retries query until it
 * returns non-null; the getParsed methods cut fields out of those responses.
 */
public class DRtalk {

    public DRtalk() {
    }
    
    // Fills the list with one day of data from a channel
    public void fillScheduleList(LinkedList<tvInfo> tvInfoList, String broadcastDate, String channel_source_url) {
    
        // A schedule that could not be fetched leaves the list unchanged.
        parseSchedule(tvInfoList, getSchedule(channel_source_url, broadcastDate), broadcastDate, channel_source_url);
    }
    
    public String convertTimestamp(String UTCtime) {
        // Drops the first six and last two characters and reads the rest as epoch milliseconds, so
        // "/Date(0)/" gives "0". The result is formatted in the default time zone. A null input
        // throws, which in parseSchedule discards that program.
        UTCtime = UTCtime.substring(6, UTCtime.length() - 2);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.valueOf(UTCtime));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(cal.getTime());
    }
    
    // parse a schedule, fill in an array from all TimeSections
    // GetTVInfo structure for EACH program found.
    public void parseSchedule(LinkedList<tvInfo> tvInfoList, String scheduleString, String date, String channelID) {

        if (scheduleString == null) return;

        try {
            JSONObject webJSONData = new JSONObject(scheduleString);
            // A missing "TimeSection" or "Programs" array ends the whole parse in the outer catch.
            // Programs already added stay in the list.
            JSONArray timeSections = webJSONData.getJSONArray("TimeSection");
            for (int xts = 0; xts < timeSections.length(); xts++) {
                JSONObject timeSection = timeSections.getJSONObject(xts);
                JSONArray scheduleData = timeSection.getJSONArray("Programs");

                // Declared outside the try so the catch can log the program that failed.
                JSONObject schedule = null;
                for (int i = 0; i < scheduleData.length(); i++) {
                
                    // Any exception here skips only this program; the rest of the section is still
                    // parsed.
                    try {
                
                        schedule = scheduleData.getJSONObject(i);
                        // is there a title?
                        if (!schedule.optString("Title").isEmpty() ) {

                            // Holds data passed along
                            tvInfo tvInfoData = new tvInfo();
                            
                            tvInfoData.Program = schedule.getString("Title");
                            tvInfoData.ProgramInfo = schedule.optString("Punchline", null);
                            // ProgramInfoExt is never null from here on; it holds the prefix even
                            // when OriginalTitle is missing.
                            tvInfoData.ProgramInfoExt = "Originaltitel: " + schedule.optString("OriginalTitle", "");
                            tvInfoData.PromoUrl = schedule.optString("ImdbUrl", null);
                            
                            if (schedule.optBoolean("HasDescription", false)) {
                                String DRid = schedule.optString("Id", null);
                                // get description from json call to "ProgramDetails" 
                                if (DRid != null) {
                                    // A description, when there is one, goes first, joined by
                                    // ". ". Each such program costs one extra request of up to
                                    // eleven attempts.
                                    String description = getDescription(DRid, date, channelID);
                                    if (description != null) tvInfoData.ProgramInfoExt = description + ". " + tvInfoData.ProgramInfoExt;
                                }
                            }
                            // Programs without StartDateTime are never added.
                            String DRtime = schedule.optString("StartDateTime", null);
                            if (DRtime != null) {
                                tvInfoData.StartTime = convertTimestamp(DRtime);
                                tvInfoData.StopTime = convertTimestamp(schedule.optString("EndDateTime", null));
                                tvInfoData.repeat = schedule.optBoolean("IsRerun", false);

                                // Detect episodes.
                                // Episodes are given as "(n)" or "(n:m)" in the program title
                                int episodeIndexStart = tvInfoData.Program.indexOf('(');
                                // With no '(' the search starts at -1, i.e. from the beginning.
                                // The check below still rejects that case because
                                // episodeIndexStart must be above 0, so a title starting with '('
                                // is never split.
                                int episodeIndexEnd = tvInfoData.Program.indexOf(')', episodeIndexStart);
                                String episode = null;
                                String episodeNo = null;
                                String episodeMax = null;
                                // "Show (3:24)" gives EpisodeNo 3, EpisodeMax 24 and title "Show",
                                // while "Show (3)" sets only EpisodeNo. parseInt does not trim, so
                                // "(3: 24)" or any non-digit text falls into the catch.
                                if (episodeIndexStart > 0 && episodeIndexEnd > episodeIndexStart) {
                                    episode = tvInfoData.Program.substring(episodeIndexStart + 1, episodeIndexEnd);
                                    int episodeIndexColon = episode.indexOf(':');
                                    if (episodeIndexColon != -1) {
                                        episodeNo = episode.substring(0, episodeIndexColon);
                                        episodeMax = episode.substring(episodeIndexColon + 1);
                                    } else {
                                        episodeNo = episode;
                                    }
                                    try {
                                        tvInfoData.EpisodeNo = Integer.parseInt(episodeNo);
                                        if (episodeMax != null) {
                                            tvInfoData.EpisodeMax = Integer.parseInt(episodeMax);
                                        }
                                        // A non-null episode marks success and keeps the fallback
                                        // fields below from overriding the title-derived numbers.
                                        episode = episodeNo;
                                        tvInfoData.Program = tvInfoData.Program.substring(0, episodeIndexStart).trim();
                                    } catch (NumberFormatException ex) {
                                        // Parsing was not succesfull, cancel.
                                        episode = null;
                                    }
                                }
                                // getInt throws on a non-numeric value, which drops the whole
                                // program through the catch below.
                                if (episode == null && schedule.has("prd_episode_number")) {
                                    tvInfoData.EpisodeNo = schedule.getInt("prd_episode_number");
                                    if (schedule.has("prd_episode_total_number")) {
                                        tvInfoData.EpisodeMax = schedule.getInt("prd_episode_total_number");
                                    }
                                }
                                // some calls have unwanted characters inside the strings
                                if (tvInfoData.Program != null) {
                                    // These replace the literal two-character sequences
                                    // backslash-quote and backslash-t, not real quotes or tabs.
                                    // '<' and '>' become entities.
                                    tvInfoData.Program = tvInfoData.Program.replace("\\\"", "\"");
                                    tvInfoData.Program = tvInfoData.Program.replace("\\t", " ");
                                    tvInfoData.Program = tvInfoData.Program.replace("<", "&lt;").replace(">", "&gt;");
                                }
                                if (tvInfoData.ProgramInfo != null) {
                                    tvInfoData.ProgramInfo = tvInfoData.ProgramInfo.replace("\\\"", "\"");
                                    tvInfoData.ProgramInfo = tvInfoData.ProgramInfo.replace("\\t", " ");
                                    tvInfoData.ProgramInfo = tvInfoData.ProgramInfo.replace("<", "&lt;").replace(">", "&gt;");
                                }
                                if (tvInfoData.ProgramInfoExt != null) {
                                    tvInfoData.ProgramInfoExt = tvInfoData.ProgramInfoExt.replace("\\\"", "\"");
                                    tvInfoData.ProgramInfoExt = tvInfoData.ProgramInfoExt.replace("\\t", " ");
                                    tvInfoData.ProgramInfoExt = tvInfoData.ProgramInfoExt.replace("<", "&lt;").replace(">", "&gt;");
                                }

                                // StartTime and StopTime are 14-digit yyyyMMddHHmmss strings, so
                                // numeric order equals time order. Equal times are kept, and a
                                // stop before the start drops the program.
                                if (Long.parseLong(tvInfoData.StopTime) >= Long.parseLong(tvInfoData.StartTime)) {
                                    tvInfoData.Channel = channelID;
                                    tvInfoList.add(tvInfoData);
                                } else {
                                    System.out.println("Error parsing schedule stop before start\n"
                                            + "Start: " + tvInfoData.StartTime + "\n"
                                            + "Stop:  " + tvInfoData.StopTime + "\n"
                                            + "Program: " + tvInfoData.Program
                                            + " chan: " + tvInfoData.Name);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("Error parsing schedule string:" + schedule.toString());
                        System.out.println(ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Error passing schedule string:" + scheduleString);
            System.out.println(ex.getMessage());
        }
        return;
    }
    
    /**
     * Drops dates before the current one. If the current date is not in the list, removeFirst
     * empties it and getFirst throws NoSuchElementException. A null from either parse throws
     * NullPointerException.
     */
    public LinkedList<String> getUsefulBroadcastDates() {
        LinkedList<String> list = getParsedAvailableBroadcastDates();
        String currentBroadcastDate = getParsedCurrentBroadcastDate();
        while (!list.getFirst().equals(currentBroadcastDate)) list.removeFirst();
        return list;
    }

    
    // getting the credits for each role
    // Actors and directors in one string are
    // separated into individual entries,
    // each with role and actor name separated.
    // Periods are removed, names are split on "og" and ",".
    private void DoCredits(String creditsTag,String names,credits creditsData) {
        // All periods go, including those after initials.
        names = names.trim().replace(".", ""); // remove periods and surrounding whitespace
        // "og" matches anywhere in the text, also inside a word. Tags other than the ones checked
        // below add nothing.
        String[] nameList = names.split("og|,"); // split list in single names
        if (creditsTag.equalsIgnoreCase("Medvirkende:")) {
            for (String name: nameList) {
                // Only the first colon splits; any later colons stay in the actor name. Role
                // quotes become &quot;, while names are left as they are.
                if (name.contains(":")) {
                    // split into role / name
                    int colonIndex = name.indexOf(":");
                    actor actorData = new actor();
                    actorData.role = name.substring(0, colonIndex).trim().replace("\"", "&quot;");
                    actorData.actorName = name.substring(colonIndex + 1).trim();
                    creditsData.Actor.add(actorData);
                } else {
                    // no role
                    creditsData.Actor.add(new actor(name.trim()));
                }
            }
        } else if (creditsTag.equalsIgnoreCase("Instruktion:") || creditsTag.equalsIgnoreCase("Instrukt\ufffdr:")) {
            for (String name: nameList) {
                // Best to keep directors and actors in the same unsorted order as delivered
                creditsData.Director.add(name.trim());
                }
        }
    }

    // get broadcast dates available at JSON server.
    // if no result, return null.

    public LinkedList<String> getParsedAvailableBroadcastDates() {
        // A null response, after all attempts failed, throws NullPointerException at the indexOf
        // below.
        String availableBroadcastDates = getAvailableBroadcastDates();
        LinkedList<String> list = new LinkedList<String>();
        // check for error
        if (availableBroadcastDates.indexOf("\"error\"") != -1) return null;
        // find "result"
        int resultIndex = availableBroadcastDates.indexOf("\"result\"");
        // find first left square bracket
        int dataIndex = availableBroadcastDates.indexOf("[", resultIndex);
        if (resultIndex != -1 && dataIndex != -1) {
            int startIndex = 0, endIndex = dataIndex;
            while (true) {
                // Pairs quotes one after another from the first '[' to the end of the text,
                // without stopping at ']', so every quoted string after the bracket is collected.
                // {"result":["a","b"]} gives a, b.
                startIndex = availableBroadcastDates.indexOf("\"", endIndex+1);
                endIndex = availableBroadcastDates.indexOf("\"", startIndex + 1);
                if (startIndex == -1 || endIndex == -1) break;
                String availableBroadcastDate = availableBroadcastDates.substring(startIndex +1,endIndex);
                list.add(availableBroadcastDate);
            }
        } else {
            return null;
        }
        return list;
    }



    // Get channels from JSON server.
    public String getChannels(String type) {

        int retries = 10;  
        
        String response = null;
        do {
            // The do/while makes one attempt plus ten retries, eleven in all. With query's roughly
            // ten-second wait each, an unresponsive server blocks for close to two minutes. type
            // is spliced in without quotes, into both the path and the JSON body.
            response = query("channels?", "\"type\":"+type);
        } while (retries-- != 0 && response == null );
        
        if (response == null )System.out.println("Timeout reading channels.");

        return response;
    }

    public LinkedList<channelData> getParsedChannels(String type) {
        String channels = getChannels(type);

        LinkedList<channelData> list = new LinkedList<channelData>();
        try {
            // Only JSONException is caught; channels parsed before the error are still returned.
            JSONObject webJSONData = new JSONObject(channels);
            JSONArray webJSONChannels = webJSONData.getJSONArray("Channels");
            for (int i = 0; i < webJSONChannels.length(); i++) {
                JSONObject channel = webJSONChannels.getJSONObject(i);
                String name = channel.optString("Name", null);
                String source_url = channel.optString("SourceUrl", null);
                String id = channel.optString("Id", null);

                
                // Channels missing any of the three fields are skipped.
                if (name != null && source_url != null && id != null) {
                    channelData cd = new channelData();
                    cd.name = name;
                    cd.source = source_url;
                    cd.id = id;
                    list.add(cd);
                }
                
            }
        } catch (JSONException ex) {
            Logger.getLogger(DRtalk.class.getName()).log(Level.SEVERE, null, ex);
        }


        return list;
    }

    public void printChannels() {

        String channels = getChannels("tv");

        // check for error
        if (channels.indexOf("\"error\"") != -1) return;
        // find "Channels"
        int resultIndex = channels.indexOf("\"Channels\"");
        if (resultIndex == -1) return;
        
        int startSrcIndex = 0, endSrcIndex = resultIndex;
        int startNameIndex = 0, endNameIndex = resultIndex;
        
        while (true) {
            startNameIndex = channels.indexOf("\"Name\":", endSrcIndex);
            // 8 is the length of "Name": plus its opening quote; 13 below is likewise
            // "SourceUrl": plus one.
            endNameIndex = channels.indexOf("\"", startNameIndex + 8);

            startSrcIndex = channels.indexOf("\"SourceUrl\":", endSrcIndex);
            endSrcIndex = channels.indexOf("\"", startSrcIndex + 13);

            if (startSrcIndex == -1 || endSrcIndex == -1) break;

            String source = channels.substring(startSrcIndex + 13, endSrcIndex);
            String name = channels.substring(startNameIndex + 8,
                    endNameIndex);
            System.out.println(name + ": " + source);
        }
    }
    
    // Get schedule from API
    public String getSchedule(String channel_source_url, String broadcastDate) {

        int retries = 10;  
        
        String response = null;
        // The placeholders are replaced with raw text; values are not URL-encoded. The other get
        // methods retry the same way as getChannels, eleven attempts.
        String url = "schedule?startTimesectionId=1&days=DAGE&channelid=KANALID&oneTimesectionOnly=false&mediaType=tv";
        url = url.replace("DAGE", broadcastDate);
        url = url.replace("KANALID", channel_source_url);
        do {
            response = query(url, "");
        } while (retries-- != 0 && response == null );
        
        if (response == null )System.out.println("Timeout reading:"
                + channel_source_url + "  " + broadcastDate);

        return response;
    }
    
    // Get description from API
    public String getDescription(String DRid, String broadcastDate, String channel_source_url) {

        int retries = 10;  
        
        String response = null;
        String url = "ProgramDetails/?id=DRid&days=DAGE&channelid=KANALID&mediatype=tv";
        url = url.replace("DRid", DRid);
        url = url.replace("DAGE", broadcastDate);
        url = url.replace("KANALID", channel_source_url);
        do {
            response = query(url, "");
        } while (retries-- != 0 && response == null );
        
        if (response == null )System.out.println("Timeout reading:"
                + channel_source_url + "  " + broadcastDate);
        else {
            try {
                // Returns only Description, null if absent. On a JSON error the raw response is
                // returned as is.
                response = new JSONObject(response).optString("Description", null);
            } catch (JSONException ex) {
                Logger.getLogger(DRtalk.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return response;
    }
    
    // get broadcast dates available at JSON server.
    // if no result, return null.
    public String getAvailableBroadcastDates() {

        int retries = 10;  
        
        String response = null;
        do {
            response = query("availableBroadcastDates", "");
        } while (retries-- != 0 && response == null );
        
        if (response == null ) System.out.println("Timeout reading broadcast dates.");

        return response;
    }
    
    // get current broadcast date from API
    public String getCurrentBroadcastDate() {

        int retries = 10;  
        
        String response = null;
        do {
            response = query("currentBroadcastDate", "");
        } while (retries-- != 0 && response == null );
        
        if (response == null ) System.out.println("Timeout reading current broadcast date");

        return response;
    }

    // get current broadcast date from API,
    // if no error return it as String
    public String getParsedCurrentBroadcastDate() {
        String currentBroadcastDate = getCurrentBroadcastDate();

        // check for error
        if (currentBroadcastDate.indexOf("\"error\"") != -1) return null;
        // find "result"
        int resultIndex = currentBroadcastDate.indexOf("\"result\"");
        if (resultIndex == -1) return null;
        // find first quote mark
        int startIndex = currentBroadcastDate.indexOf("\"",resultIndex + 8);
        int endIndex = currentBroadcastDate.indexOf("\"",startIndex + 1);
        if (startIndex != -1 && endIndex != -1) {
            return currentBroadcastDate.substring(startIndex + 1, endIndex);
        }
        return null;
    }
    
    
    
    // generic query/response function
    // send a query, get a response
    // don't do too many errorchecks since 
    // these are checked by another function
    public String query(String method, String params) {
        boolean debug = false;
        
        Socket MyClient = null;
        
        try {

            String host = System.getProperty("webreader.host", "www.dr.dk");
            // params go into both the path and the JSON body; method also goes into the X-JSON-RPC
            // header.
            String file = "/tv/oversigt/json/guide/"+method+params;
            String id = String.valueOf((int)(Math.floor(Math.random() * 65536)));
            String contentString = "{\"id\":"+id+",\"method\":\"" + method+ "\",\"params\":{ " + params + " }}";
            // This counts characters, not encoded bytes, so the header matches the body only while
            // method and params are ASCII.
            String contentLength = Integer.toString(contentString.length());
            if (debug) System.out.println("String length:" +contentLength);
            int port = Integer.getInteger("webreader.port", 80);
            // open socket and connect to server
            MyClient = new Socket(host, port);
            // Open streams for reading and writing
            OutputStream out = MyClient.getOutputStream();
            // No auto-flush, so the whole request goes out in the single flush after the body.
            // This writer and the reader below use the platform default charset.
            PrintWriter outw = new PrintWriter(out,false);
            
            
            // Post the json request
            outw.print("POST " + file + " HTTP/1.1\r\n");
            outw.print("host: " + host + "\r\n");
            outw.print("User-Agent: RDJ/EPG-to-XML\r\n");
            outw.print("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" + "\r\n");
            outw.print("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n");
            outw.print("Content-Type: text/plain; charset=utf-8" + "\r\n");
            outw.print("X-JSON-RPC: " + method + "\r\n");
            outw.print("Content-Length: " + contentLength + "\r\n");
            outw.print("Keep-Alive: 300\r\n");
            outw.print("Connection: keep-alive\r\n");
            outw.print("Pragma: no-cache\r\n");
            outw.print("Cache-Control: no-cache\r\n");
            outw.print("\r\n");
            outw.print(contentString);
            outw.flush();


            // Read input from DR
            InputStream in = MyClient.getInputStream();
            InputStreamReader inr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(inr);

            String line;
            int content_length_read = -1;
            boolean httpOKreceived = false;
            
            // Wait until the response is ready, give up after about 10 seconds
            int timeout = 100;
            // Polls up to 100 times at 100 ms, about ten seconds, then gives up with null, which
            // the get methods retry.
            while (!br.ready()) {
                if (timeout-- == 0) return null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            while ((line = br.readLine()) != null) {
                if (debug) System.out.println(line);
                // The status is matched anywhere in any line, header or not.
                if (line.indexOf("HTTP/1.1 200 OK") != -1) httpOKreceived = true;
                // Find length of content, read after the empty line ending the header.
                // This is <content_length_read> characters
                
                if (line.indexOf("Content-Length:") != -1){
                    // 15 is the length of "Content-Length:". The match is case-sensitive, so a
                    // lowercase header is not recognised.
                    String content_length_str = line.substring(15);
                    content_length_read = Integer.parseInt(content_length_str.trim());
                    // A zero length returns null, which the get methods treat like a failed read
                    // and retry.
                    if (content_length_read == 0) {
                        System.out.println("Henvisning til limbo: " + file);
                        return null;
                    }
                }
                // A blank line ends a header. Without a 200 status and a positive length, the
                // length is reset and reading goes on, so a response lacking Content-Length is
                // never returned.
                if (line.length() == 0) {
                    if (content_length_read > 0 && httpOKreceived) {
                        StringBuilder inputBuff = new StringBuilder();
                        char[] chunk = new char[8192];
                        int chars_read = br.read(chunk, 0, Math.min(chunk.length, content_length_read));
                        int bytes_read = 0;
                        while (chars_read > 0) {
                            inputBuff.append(chunk, 0, chars_read);
                            // The header length counts bytes but read counts characters, so the
                            // characters are counted again as bytes in the reader's charset, and
                            // reading goes on, waiting for parts yet to come, until all are read.
                            bytes_read += new String(chunk, 0, chars_read).getBytes().length;
                            if (bytes_read >= content_length_read) break;
                            chars_read = br.read(chunk, 0, Math.min(chunk.length, content_length_read - bytes_read));
                        }
                        System.out.println("Characters read: "+inputBuff.length()+" Content length: "+content_length_read);
                        
                        // find DR TV's unescaped strings and convert them to escaped strings
                        String modifiedBuffer = new String(inputBuff.toString().getBytes(), "UTF-8");
                        
                        // Every '&' is escaped here, before parsing, including ones already part
                        // of an entity ("&amp;" becomes "&amp;amp;"). parseSchedule escapes '<'
                        // and '>' only afterwards; reversing the order would turn "&lt;" into
                        // "&amp;lt;".
                        modifiedBuffer = modifiedBuffer.replaceAll("\\&", "&amp;");
                        
                        // replace escaped linefeeds with " "
                        int idx = 0;
                        // Replaces the two-character text backslash-n, not real newlines.
                        while ((idx = modifiedBuffer.indexOf("\\n",idx)) != -1) {
                            modifiedBuffer = modifiedBuffer.substring(0,idx) + " " + modifiedBuffer.substring(idx+2);
                            idx++;
                        }

                        // Convert multiple spaces to one space " . .  ." becomes " ."
                        modifiedBuffer = modifiedBuffer.replaceAll(" +", " ");
                        if (debug) {
                            System.out.println(inputBuff);
                        }
                        return modifiedBuffer;
                    } else content_length_read = -1; // reset and continue eat the stream
                }
            }

            br.close();
        } catch (UnknownHostException e) {
            System.out.println("Unknown host.");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (MyClient != null) {
                // Close client socket on every return, throw away any errors
                try { MyClient.close();
                } catch (IOException ioEx) {}
            }
        }
        return null;
    }


    // make a list from a json string
    // innermost block = lowest tag level)
    // first block = highest tag level), name="" value=""
    public String createList(String data, JSON parent) {



        // check what comes first
        // {, } or quotes
        // "abc":{"bcd":"cde":""ef"},"efg":"fgh"

        while (true) {
            // Each pass looks only at text before the first '}'. A non-quoted colon makes a child
            // and recurses on the rest, and a comma adds a leaf. When neither is left, the
            // remaining text becomes a leaf and the text after that '}' is handed back; null means
            // no '}' was left.
            int curlyIndexEnd = data.indexOf('}');
            int quoteIndexStart = data.indexOf('"');
            int quoteIndexEnd = data.indexOf('"', quoteIndexStart + 1);
            // skip colons and commas inside the first quoted string
            int colonIndex = -1;
            while (true) { // find non-quoted colon before the closing curly bracket
                colonIndex = data.indexOf(':', colonIndex + 1);
                if (colonIndex == -1) break;
                // A colon after the first '}' belongs to an outer level and counts as none here.
                if (colonIndex > curlyIndexEnd) {colonIndex = -1 ; break;}
                if (colonIndex < quoteIndexStart || colonIndex > quoteIndexEnd) break;
            }
            int commaIndex = -1; // find non-quoted comma before the closing curly bracket
            while (true) {
                commaIndex = data.indexOf(',', commaIndex + 1);
                if (commaIndex == -1) break;
                if (commaIndex > curlyIndexEnd) {commaIndex = -1; break;}
                if (commaIndex < quoteIndexStart || commaIndex > quoteIndexEnd) break;
            }
            
            if (colonIndex == -1 && commaIndex == -1) {
                String name = data;
                System.out.println("  Last Data:" + name);
                JSON child = new JSON(name);
                parent.list.add(child);
                if (curlyIndexEnd == -1) return null; // end of data
                return data.substring(curlyIndexEnd + 1); // return rest of data
            } else if ((colonIndex < commaIndex && colonIndex != -1) ||
                    (colonIndex != -1 && commaIndex == -1)) {
                // only colon (ie. new ID) or colon comes before comma (cannot both be -1)
                String name = data.substring(0, colonIndex);
                System.out.println("ID:" + name);
                JSON child = new JSON(name);
                child.list = new LinkedList<JSON>();
                parent.list.add(child);
                data = createList(data.substring(colonIndex+1), child);
                if (data == null) return null; // end of data
            } else {
                // comma comes first
                if (colonIndex > commaIndex || colonIndex == -1) {
                    if (commaIndex == -1) {
                        System.out.println("ERRORLINE:" + data);
                    }
                    String name = data.substring(0, commaIndex);
                    System.out.println("  Data:" + name);
                    JSON child = new JSON(name);
                    parent.list.add(child);
                    data = data.substring(commaIndex + 1);
                }
            }
        }
    }
}
