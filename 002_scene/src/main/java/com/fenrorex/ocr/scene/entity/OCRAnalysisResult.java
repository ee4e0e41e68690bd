/*
 * A mutable holder for the word list a scene delivers; words is null until set, and toString
 * prints each OCRWord through its own toString.
 */
package com.fenrorex.ocr.scene.entity;

import java.util.List;

/**
 * The tags of one picture, as words from one or more providers.
 */
public class OCRAnalysisResult {
    private List<OCRWord> words;

    public List<OCRWord> getWords() {
        return words;
    }

    public void setWords(List<OCRWord> words) {
        this.words = words;
    }

    @Override
    public String toString() {
        return "OCRAnalysisResult{words=" + words + "}";
    }
}
