/*
 * Adds a plain string data field to the shared BaseRequest status fields.
 */
package com.zx.datafingerprint.entities;

public class LoginRespone extends BaseRequest {
    public String data;
}
