/*
 * Carries the four credential strings of a successful GetToken answer, or none at all for a failed
 * one; the code and message come from the base Response.
 */
package com.welmero.faithjournal;

/**
 * A GetToken outcome. When successful it carries the session credentials; the expiration date is
 * epoch milliseconds as text.
 */
public class GetTokenResponse extends Response {

    private final String accessKey;
    private final String secretKey;
    private final String securityToken;
    private final String expirationDate;

    public GetTokenResponse(String accessKey, String secretKey, String securityToken, String expirationDate) {
        // The success form is always code 200 with a null message, so requestWasSuccessful() is
        // true.
        super(200, null);
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        this.expirationDate = expirationDate;
    }

    /**
     * A failed request: every credential is null.
     */
    public GetTokenResponse(int responseCode, String responseMessage) {
        super(responseCode, responseMessage);
        this.accessKey = null;
        this.secretKey = null;
        this.securityToken = null;
        this.expirationDate = null;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Text that callers must parse themselves; null on a failed response.
     */
    public String getExpirationDate() {
        return expirationDate;
    }
}
