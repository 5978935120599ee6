/*
 * Carries an operation's result as a status, optional data, a code and a message. createSuccess
 * and createError build one for each status, and Listener receives each update.
 */
package com.pelvovel.cameraplus.sdk.common;

public class Resource<T> {
    /**
     * Code string for a missing connection, for use as the code of an error result.
     */
    public static final String NO_CONNECTION_CODE = "503";

    public String code;
    public T data;
    public String message;
    public Status status;

    public Resource(Status status, T data, String code, String message) {
        this.status = status;
        this.data = data;
        this.code = code;
        this.message = message;
    }

    /**
     * Errors can still carry data alongside the code and message.
     */
    public static <T> Resource<T> createError(String code, String message, T data) {
        return new Resource<>(Status.ERROR, data, code, message);
    }

    /**
     * Success results always have a null message.
     */
    public static <T> Resource<T> createSuccess(T data, String code) {
        return new Resource<>(Status.SUCCESS, data, code, null);
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Status getStatus() {
        return status;
    }

    public interface Listener<T> {
        void onUpdate(Resource<T> data);
    }

    public enum Status {
        SUCCESS,
        ERROR
    }
}
