package com.ly.mybatis.mapperservice.model;

import cn.hutool.core.util.ObjectUtil;

/**
 * The outcome of one call: a value, a success flag and a message. Success starts as true, so a
 * caller that only sets the value reports success.
 */
public class Result<T> {

    private T value;
    private boolean success = true;
    private String message;

    public T get() {
        return value;
    }

    public Result<T> set(T value) {
        this.value = value;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public Result<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Result<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * True for a null value and for an empty one, such as an empty string or collection.
     */
    public boolean isEmpty() {
        return ObjectUtil.isEmpty(value);
    }
}
