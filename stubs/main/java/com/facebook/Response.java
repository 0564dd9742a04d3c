// Stand-in for the Facebook SDK's Graph response, not the real SDK.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) { this.error = error; }

    public FacebookRequestError getError() { return error; }
}
