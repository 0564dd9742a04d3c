// Stand-in for the Facebook SDK's session states, not the real SDK.
package com.facebook;

public enum SessionState { CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED }
