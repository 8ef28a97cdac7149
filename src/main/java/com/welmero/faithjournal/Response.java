/*
 * A value object for a TVM outcome, where success means HTTP 200.
 */
package com.welmero.faithjournal;

/**
 * The outcome of a Token Vending Machine request: the HTTP code and a message.
 */
public class Response {

    /**
     * One shared instance for a success that has no server body.
     */
    public static final Response SUCCESSFUL = new Response(200, "successful");

    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public boolean requestWasSuccessful() {
        // Any other code counts as failure, including other 2xx codes such as 204.
        return responseCode == 200;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
