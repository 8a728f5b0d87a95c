/*
 * Reads a JSON reply's integer "Code" into code and, when its "PageResult" array is non-empty,
 * reads the "1" member of the first element before calling calculateResult.
 */
package com.zx.datafingerprint.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ResultUtil {
    int code;
    boolean isReal = false;
    int calResult ;

    public ResultUtil(JsonObject jsonObject){
        JsonArray pageResult;
        code=jsonObject.get("Code").getAsInt();
        pageResult=jsonObject.getAsJsonArray("PageResult");
        if (pageResult!=null&&pageResult.size()>0){
            pageResult.get(0).getAsJsonObject().get("1");
        }
        calculateResult();
    }

    private void calculateResult(){
        
    }
}
