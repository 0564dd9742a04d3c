// Stand-in for the Facebook SDK's login behaviours, not the real SDK.
package com.facebook;

public enum SessionLoginBehavior { SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO }
