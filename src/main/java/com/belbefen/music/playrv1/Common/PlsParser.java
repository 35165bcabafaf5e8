/*
 * Reads a station playlist from a URL and extracts up to three stream addresses. The constructor
 * opens the connection at once, so it performs network I/O and can throw IOException. getUrls
 * consumes the reader, so a second call only sees lines that are still unread. For each line, the
 * text from the first "http" onward is kept, so an entry such as File1= followed by an address
 * yields just the address.
 */
package com.belbefen.music.playrv1.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

public class PlsParser {

    public final BufferedReader reader;

    public PlsParser(String urlStation) throws IOException {
        URL url = new URL(urlStation);
        URLConnection connection = url.openConnection();
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    }

    private String parseLine(String line) {
        if (line == null)
            return null;
        // Lines without "http" give "", which getUrls skips.
        line = line.trim();
        int i = line.indexOf("http");
        if (i >= 0)
            return line.substring(line.indexOf("http"));
        else
            return "";
    }


    public List<String> getUrls() {
        List<String> urls = new LinkedList<String>();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String url = parseLine(line);
                if (url == null || url.equals(""))
                    continue;
                else {
                    urls.add(url);
                    // Reading stops after the third address, and the rest of the stream is left
                    // unread.
                    if (urls.size() == 3)
                        return urls;
                }

            }

        } catch (IOException e) {
            // A read error ends the loop, and the addresses found up to that point are still
            // returned.
            e.printStackTrace();
        }
        return urls;
    }
}
