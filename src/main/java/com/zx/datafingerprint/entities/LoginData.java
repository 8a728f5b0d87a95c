/*
 * Holds an appId and securityKey pair as two plain string fields.
 */
package com.zx.datafingerprint.entities;

public class LoginData {
    public String appId;
    public String securityKey;
}
