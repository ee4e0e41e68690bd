/*
 * A bean of a tag's name and confidence; keeping confidence as text lets a value such as 0.6 pass
 * unchanged into OCRWord.
 */
package com.fenrorex.ocr.scene.entity;

/**
 * A Microsoft tag; the confidence, from 0 to 1, is kept as its text.
 */
public class MSTag {
    private String name;
    private String confidence;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }
}
