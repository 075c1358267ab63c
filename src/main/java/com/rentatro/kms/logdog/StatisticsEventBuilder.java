/*
 * Collects the fields of one statistics event through chained setters and copies them into a
 * StatisticsEventInfo. Both maps start empty, so a built event has non-null maps unless a setter
 * passed null.
 */
package com.rentatro.kms.logdog;

import java.util.HashMap;

public class StatisticsEventBuilder {
    private String eventName;
    private String level;
    private String errorCode;
    private HashMap<String, Object> eventInfo = new HashMap<>();
    private HashMap<String, String> tags = new HashMap<>();

    public StatisticsEventBuilder setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public StatisticsEventBuilder setLevel(String level) {
        this.level = level;
        return this;
    }

    public StatisticsEventBuilder setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public StatisticsEventBuilder setEventInfo(HashMap<String, Object> eventInfo) {
        this.eventInfo = eventInfo;
        return this;
    }

    public StatisticsEventBuilder addEventInfo(String key,Object value) {
        this.eventInfo.put(key, value);
        return this;
    }


    public StatisticsEventBuilder setTags(HashMap<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public StatisticsEventBuilder addTag(String key, String value) {
        this.tags.put(key, value);
        return this;
    }

    /**
     * The info receives the builder's own map references, not copies, so later add calls on this
     * builder, or the client merging tags at send time, change maps that both share.
     */
    public StatisticsEventInfo build() {
        StatisticsEventInfo info = new StatisticsEventInfo();
        info.eventName = this.eventName;
        info.level = this.level;
        info.errorCode = this.errorCode;
        info.eventInfo = this.eventInfo;
        info.tags = this.tags;
        return info;
    }

}
