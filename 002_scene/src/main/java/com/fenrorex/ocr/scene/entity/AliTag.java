/*
 * A bean of the tag's text and confidence; the tests expect Ali's 60 to come out as the same 0.6
 * that Microsoft gives.
 */
package com.fenrorex.ocr.scene.entity;

/**
 * An Ali tag with its confidence from 0 to 100.
 */
public class AliTag {
    private String value;
    private float confidence;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }
}
