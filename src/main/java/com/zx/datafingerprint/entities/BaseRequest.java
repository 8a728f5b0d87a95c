/*
 * Shared status fields, code, message and success, for each response class that extends this one.
 */
package com.zx.datafingerprint.entities;

public class BaseRequest {
    public int code;
    public String message;
    public boolean success;
}
