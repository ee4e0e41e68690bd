/*
 * An immutable tag: the constructor fixes all four values and there are no setters. Confidence
 * stays text, so neither provider's scale is converted here. toString gives, for example, red(0.6,
 * 2, en) for a Microsoft tag in English.
 */
package com.fenrorex.ocr.scene.entity;

/**
 * One tag: the word, its confidence as text, the provider that gave it (2 Microsoft, 10 Ali) and
 * its language.
 */
public class OCRWord {
    private final String word;
    private final String confidence;
    private final int provider;
    private final String language;

    public OCRWord(String word, String confidence, int provider, String language) {
        this.word = word;
        this.confidence = confidence;
        this.provider = provider;
        this.language = language;
    }

    public String getWord() {
        return word;
    }

    public String getConfidence() {
        return confidence;
    }

    public int getProvider() {
        return provider;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return word + "(" + confidence + ", " + provider + ", " + language + ")";
    }
}
