/*
 * The default handler: it wraps the HTTP code and body in a plain Response.
 */
package com.welmero.faithjournal;

/**
 * Turns the HTTP answer of the Token Vending Machine into a Response. This one keeps the code and
 * uses the body as the message.
 */
public class ResponseHandler {

    public Response handleResponse(int responseCode, String responseBody) {
        // The class and method are not final, so a subclass can parse the body into a richer
        // Response.
        return new Response(responseCode, responseBody);
    }
}
