/*
 * Maps integer share-scene codes to enum constants and back; an unknown code maps to NULL_TYPE
 * (100) instead of null.
 */
package com.rentatro.kms.component.share;

public enum ShareMediaScene {
    FRIENDS(0),
    MOMENTS(1),
    FAVORITE(2),
    NULL_TYPE(100);

    private final int value;

    private ShareMediaScene(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    /**
     * Scans values() in order: 1 gives MOMENTS, 7 gives NULL_TYPE.
     */
    public static ShareMediaScene fromValue(int value) {
        for (ShareMediaScene item : ShareMediaScene.values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return NULL_TYPE;
    }
}
