/* Stand-in for the EC framework's user event response: a status code (0 ok, 1 warning, 2 error) and a text. */
package com.ec.eccore.controller.event;

public class UserEventResponse {
    private int statusCode = 0;
    private String text;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
