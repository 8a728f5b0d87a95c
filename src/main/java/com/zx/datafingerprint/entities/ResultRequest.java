/*
 * Status fields from BaseRequest, with a ResultData as the data payload.
 */
package com.zx.datafingerprint.entities;

public class ResultRequest extends BaseRequest {
    public ResultData data;
}
