/*
 * Maps integer media-type codes to enum constants and back; ShareService uses NULL_TYPE's 100 to
 * mean that no media type was given.
 */
package com.rentatro.kms.component.share;

public enum ShareMediaType {
    TEXT(0),
    IMAGE(1),
    WEBPAGE(2),
    MUSIC(3),
    VIDEO(4),
    NULL_TYPE(100);

    private final int value;

    private ShareMediaType(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Scans values() in order: 2 gives WEBPAGE, -1 gives NULL_TYPE.
     */
    public static ShareMediaType fromValue(int value) {
        for (ShareMediaType item : ShareMediaType.values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return NULL_TYPE;
    }
}
