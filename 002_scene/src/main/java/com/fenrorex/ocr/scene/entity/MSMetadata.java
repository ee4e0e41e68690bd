package com.fenrorex.ocr.scene.entity;

/**
 * The picture's metadata in the Microsoft reply; the scene reads none of it.
 */
public class MSMetadata {
}
