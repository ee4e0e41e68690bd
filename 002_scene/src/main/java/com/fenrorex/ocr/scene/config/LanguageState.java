/*
 * Languages a request can ask for, each mapped to the short code used in request URLs and word
 * results.
 */
package com.fenrorex.ocr.scene.config;

public enum LanguageState {
    ENGLISH("en"),
    CHINESE("zh");

    private String language;
    LanguageState(String language){
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
