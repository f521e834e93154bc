/*
 * Generic envelope of an API reply: a ResultCode plus the payload in exData, filled by Gson
 * through Retrofit's converter.
 */
package com.j.android.ezt.services.entity;

public class ApiResponse<T> {

    private ResultCode code;
    private T exData;

    public ApiResponse(ResultCode code, T exData) {
        this.code = code;
        this.exData = exData;
    }

    public ResultCode getCode() {
        return code;
    }

    public T getExData() {
        return exData;
    }
}
