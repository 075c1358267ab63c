/*
 * Contract for plugins that identify languages, translate text and manage downloaded language
 * models, with results returned through TranslateCallback. AgentManger keeps only the most recent
 * one.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

public interface InterfaceTranslate {
    int PluginType = 15;

    boolean isSupportFunction(String funcName);

    String getPluginVersion();

    String getSDKVersion();

    String getPluginName();

    void configDeveloperInfo(Hashtable<String, String> info);

    void setDebugMode(boolean debugMode);

    void identifyLanguage(String text, TranslateCallback callback);

    /**
     * The translate overloads differ in which language codes they take: the target only, both
     * source and target, or none.
     */
    void translate(String text, String targetLanguageCode, TranslateCallback callback);

    void translate(String text, String sourceLanguageCode, String targetLanguageCode, TranslateCallback callback);

    void translate(String text, TranslateCallback callback);

    void setDefaultLanguage(String languageCode);

    void getDownloadedLanguageModels(TranslateCallback callback);

    void downloadLanguageModel(String languageCode);

    void deleteLanguageModel(String languageCode);

    boolean isModelDownloaded(String languageCode);
}
