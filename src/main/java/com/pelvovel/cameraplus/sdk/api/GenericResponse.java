/*
 * Gson envelope for server replies: the nested Response holds the code, the message, a payload in
 * data or items, and update and paging fields. Each outer getter reads straight through to that
 * nested object.
 */
package com.pelvovel.cameraplus.sdk.api;

/**
 * Generic response from the server
 */
public class GenericResponse<T> {

    public Response<T> response = new Response<>();

    /**
     * Code and message start as empty strings, so a locally built instance returns "" rather than
     * null from getCode and getMessage.
     */
    public GenericResponse() {
        response.code = "";
        response.message = "";
    }

    public GenericResponse(String code, String message) {
        response.code = code;
        response.message = message;
    }

    public String getCode() {
        return response.code;
    }

    public String getMessage() {
        return response.message;
    }

    public T getData() {
        return response.data;
    }

    public T getItems() {
        return response.items;
    }

    public boolean isUpdateAvailable() {
        return response.updateAvailable;
    }

    public int getTotal() {
        return response.total;
    }

    public int getCount() {
        return response.count;
    }

    /**
     * This class represents wrapper of response fields
     */
    public static class Response<T> {

        public String code;

        public String message;

        public T data;

        public T items;

        public boolean updateAvailable;

        public int total;

        public int count;

        /**
         * Only the outer class creates Response objects directly; Gson fills them reflectively
         * when parsing.
         */
        private Response() {
        }
    }
}
