// Stand-in for the Facebook SDK's Graph user, not the real SDK.
package com.facebook.model;

public class GraphUser extends GraphObject {
    public GraphUser(String id) { setProperty("id", id); }

    public String getId() { return (String) asMap().get("id"); }
}
