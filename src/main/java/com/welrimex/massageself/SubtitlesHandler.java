package com.welrimex.massageself;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The cues of a SubRip file: a number, a "HH:MM:SS,mmm --> HH:MM:SS,mmm" line, text up to a blank line. */
public class SubtitlesHandler {
    final List<int[]> mSpans = new ArrayList<>();
    final List<String> mTexts = new ArrayList<>();

    public void readSubtitles(InputStream input) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.contains("-->")) {
                    continue;
                }
                String[] times = line.split("-->");
                StringBuilder text = new StringBuilder();
                while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
                mSpans.add(new int[] { toMs(times[0]), toMs(times[1]) });
                mTexts.add(text.toString());
            }
        }
    }

    static int toMs(String time) {
        String[] parts = time.trim().split("[:,]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }

    /** The text of the cue shown at ms (from its start up to, not including, its end), else "". */
    public String getTextFor(int ms) {
        for (int i = 0; i < mSpans.size(); i++) {
            if (ms >= mSpans.get(i)[0] && ms < mSpans.get(i)[1]) {
                return mTexts.get(i);
            }
        }
        return "";
    }
}
