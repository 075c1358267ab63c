package com.belsalix.xsdk;

/**
 * Result callback of InterfaceTranslate. No member of it is used in this code.
 */
public interface TranslateCallback {
}
