/*
 * Status fields from BaseRequest, with a PlanDSaveLogBean as the data payload.
 */
package com.zx.datafingerprint.entities;

public class PlanDSaveLogRespone extends BaseRequest {
    public PlanDSaveLogBean data;
}
