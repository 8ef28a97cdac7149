/*
 * Turns a token service's HTTP reply into a GetTokenResponse: on status 200 the body is unwrapped
 * with the key given at construction and four credential fields are pulled out of the result,
 * while any other status is passed through unchanged.
 */
package com.welmero.faithjournal;

public class GetTokenResponseHandler extends ResponseHandler {

    private final String key;

    public GetTokenResponseHandler(String key) {
        this.key = key;
    }

    public Response handleResponse(int responseCode, String responseBody) {
        Response response;
        if (responseCode == 200) {
            try {
                String json = AESEncryption.unwrap(responseBody, key);
                String accessKey = Utilities.extractElement(json, "accessKey");
                String secretKey = Utilities.extractElement(json, "secretKey");
                String securityToken = Utilities.extractElement(json, "securityToken");
                String expirationDate = Utilities.extractElement(json, "expirationDate");
                response = new GetTokenResponse(accessKey, secretKey, securityToken, expirationDate);
            } catch (Exception e) {
                // Any exception during unwrapping or field extraction becomes a response with code
                // 500 carrying the exception's message.
                response = new GetTokenResponse(500, e.getMessage());
            }
        } else {
            // For a non-200 status, the server's code and raw body are kept as they are.
            response = new GetTokenResponse(responseCode, responseBody);
        }
        return response;
    }
}
