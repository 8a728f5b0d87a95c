/*
 * Holds an image's pixels and geometry, written only through setters. No Java code reads the
 * fields back, so their names and types must match what the native readers expect. setData and
 * setPixels keep the array reference they are given.
 */
package com.velbevio.common;

/**
 * Image handed to the native checks of ImageHandle, which read these fields directly.
 */
public class BiImage {
    private int channel;
    private byte[] data;
    private int[] pixels;
    private int dept;
    private int height;
    private int width;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setPixels(int[] pixels) {
        this.pixels = pixels;
    }

    public void setDept(int dept) {
        this.dept = dept;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
