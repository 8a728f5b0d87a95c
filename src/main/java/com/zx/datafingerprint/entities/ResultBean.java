/*
 * Serializable payload holding a uuid, base64 file content and a decrypt result.
 */
package com.zx.datafingerprint.entities;

import java.io.Serializable;

public class ResultBean implements Serializable {
    public String uuid;
    public String fileBase64;
    public String decryptResult;
}
