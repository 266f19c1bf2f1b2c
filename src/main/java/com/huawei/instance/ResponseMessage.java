package com.huawei.instance;

/**
 * Status code and body text of one service call; code 0 marks a local error.
 */
public class ResponseMessage {
    private int code;
    /**
     * Starts as "" so no-arg instances never return a null message. The two-argument constructor
     * stores whatever it is given, null included.
     */
    private String message = "";

    public ResponseMessage() {
    }

    public ResponseMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
