/*
 * Result payload with file name, base64 file data and status strings, where result stays a raw
 * Gson JsonObject tree rather than a typed class.
 */
package com.zx.datafingerprint.entities;

import com.google.gson.JsonObject;

public class ResultData {
    public String status;
    public String fileName;
    public String base64FileData;
    public JsonObject result;
    public String execType;
    public String programType;
}
