/*
 * Pairs a request id with a user name as two plain strings.
 */
package com.zx.datafingerprint.entities;

public class PlanDSaveLogBean {
    public String reqId;
    public String userName;
}
