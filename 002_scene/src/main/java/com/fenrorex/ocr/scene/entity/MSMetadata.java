package com.fenrorex.ocr.scene.entity;

/**
 * The picture's size and format as Microsoft reports them.
 */
public class MSMetadata {
    private int width;
    private int height;
    private String format;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
