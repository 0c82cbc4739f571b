package com.dalvafen.eseecloud;

import java.util.Calendar;

/**
 * One recorded span, which the time bars draw.
 */
public class FileInfo {
    /** The kind of recording; the proxies pass 15. */
    public final int fileType;
    public final Calendar startTime;
    public final Calendar endTime;

    public FileInfo(int fileType, Calendar startTime, Calendar endTime) {
        this.fileType = fileType;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
