/*
 * Page box kinds whose ordinals, 0 to 4, are the codes passed to the engine.
 */
package com.sydanor.pdf.core;

/**
 * Page boxes. The ordinal is the box code the engine takes, so keep this order.
 */
public enum SPBoxEnum {
    MEDIA, // 0
    CROP, // 1
    BLEED, // 2
    TRIM, // 3
    ART, // 4
}
