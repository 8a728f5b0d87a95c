/*
 * Instance wrapper over android.util.Base64, so signature code can encode and decode through an
 * object.
 */
package com.sydanor.pdf.core.kgsignature;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648) for signature data: encode without line breaks, decode ignoring
 * white space.
 */
public class KGBase64 {

    public KGBase64() {
    }

    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public byte[] decode(String data) {
        // Decoding in DEFAULT mode throws IllegalArgumentException on malformed input.
        return Base64.decode(data, Base64.DEFAULT);
    }
}
