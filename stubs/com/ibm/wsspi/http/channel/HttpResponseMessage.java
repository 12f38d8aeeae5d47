/*
 * Stands in for the host's HTTP response message.
 */
package com.ibm.wsspi.http.channel;

/**
 * An inbound response.
 */
public class HttpResponseMessage extends HttpBaseMessage {
    /** Status code */
    private int status = 200;
    /** Reason phrase */
    private String reason = "";
    /** Whether the response may carry a body */
    private boolean bodyAllowed = true;

    /**
     * @return the status code
     */
    public int getStatusCodeAsInt() {
        return this.status;
    }

    /**
     * @param code the status code
     */
    public void setStatusCode(int code) {
        this.status = code;
    }

    /**
     * @return the reason phrase
     */
    public String getReasonPhrase() {
        return this.reason;
    }

    /**
     * @param phrase the reason phrase
     */
    public void setReasonPhrase(String phrase) {
        this.reason = phrase;
    }

    /**
     * @return whether the response may carry a body: not to HEAD, nor with 1xx, 204 or 304
     */
    public boolean isBodyAllowed() {
        return this.bodyAllowed;
    }

    /**
     * @param allowed whether the response may carry a body
     */
    public void setBodyAllowed(boolean allowed) {
        this.bodyAllowed = allowed;
    }
}
