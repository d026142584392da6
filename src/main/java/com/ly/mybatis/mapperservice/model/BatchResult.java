package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entities a batch wrote and those it could not write. The message says why nothing was
 * written.
 */
public class BatchResult<T> {

    private final List<T> success = new ArrayList<>();
    private final List<T> fail = new ArrayList<>();
    private String message;

    public List<T> success() {
        return success;
    }

    public List<T> fail() {
        return fail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
