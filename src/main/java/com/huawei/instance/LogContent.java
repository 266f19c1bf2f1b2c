/*
 * Holds one log's name, its content as an array of lines, an end_byte string and a line count,
 * each set and read through plain accessors.
 */
package com.huawei.instance;

public class LogContent {

    private String logName;
    private String[] content;

    private String end_byte;

    private int lines;

    /**
     * A new instance starts with an empty end_byte and zero lines, and content stays null until
     * setContent is called.
     */
    public LogContent(String logName){
        this.logName = logName;
        this.end_byte = "";
        this.lines = 0;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public String getEnd_byte() {
        return end_byte;
    }

    public void setEnd_byte(String end_byte) {
        this.end_byte = end_byte;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }
}
