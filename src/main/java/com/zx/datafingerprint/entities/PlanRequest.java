/*
 * Status fields from BaseRequest, with a PlanData as the data payload.
 */
package com.zx.datafingerprint.entities;

public class PlanRequest extends BaseRequest {
    public PlanData data;
}
