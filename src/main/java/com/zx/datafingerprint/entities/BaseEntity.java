/*
 * Response envelope holding a numeric code, a message and a ResultBean payload.
 */
package com.zx.datafingerprint.entities;

import java.io.Serializable;

public class BaseEntity implements Serializable {
    public int code;
    public String msg;
    public ResultBean data;

}
