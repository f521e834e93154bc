/*
 * The outcome of an ApiResponse; Gson maps these constants by their exact names.
 */
package com.j.android.ezt.services.entity;

public enum ResultCode {
    SUCCCESS,
    FAILURE
}
