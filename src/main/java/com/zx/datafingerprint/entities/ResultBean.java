package com.zx.datafingerprint.entities;

/**
 * Holds a uuid, Base64 file content and a decryptResult string.
 */
public class ResultBean {
    public String uuid;
    public String fileBase64;
    public String decryptResult;
}
