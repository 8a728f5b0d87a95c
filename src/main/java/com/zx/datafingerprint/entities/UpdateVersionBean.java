/*
 * Holds an integer version number, an upgrade flag and a message.
 */
package com.zx.datafingerprint.entities;

public class UpdateVersionBean {
    public int version;
    public boolean upgrade;
    public String msg;
}
