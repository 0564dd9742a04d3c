package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {
    @Test
    public void onlyNativeLinksReachTheEngine() {
        WebLink link = new WebLink();
        assertTrue(link.IsNativeScheme("native://shop?id=3"));
        assertFalse(link.IsNativeScheme("http://x"));
        // There is one engine call in all, because the http link is refused without one.
        assertEquals(1, Engine.calls().size());
        assertEquals("shop?id=3", Engine.calls("native_callback_web_link").get(0).args[0]);
    }
}
