package com.jalrarex.common;

/**
 * One log line: timestamp, level, tag and text.
 */
public class LogInfo {
    private String level;
    private String tag;
    private String text;
    private String timestamp;

    public LogInfo setLevel(String level) {
        this.level = level;
        return this;
    }

    public LogInfo setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public LogInfo setText(String text) {
        this.text = text;
        return this;
    }

    public LogInfo setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public String toString() {
        return timestamp + " " + level + " " + tag + ": " + text;
    }
}
