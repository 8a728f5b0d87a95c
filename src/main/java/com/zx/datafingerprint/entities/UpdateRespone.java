/*
 * Status fields from BaseRequest, with an UpdateVersionBean as the data payload.
 */
package com.zx.datafingerprint.entities;

public class UpdateRespone extends BaseRequest {
    public UpdateVersionBean data;
}
