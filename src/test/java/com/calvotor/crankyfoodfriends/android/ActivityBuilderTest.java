package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityBuilderTest {
    @Test
    public void createStartsTheOverlayWithAnAbsoluteLayout() throws Exception {
        Start.host();
        NativeActivitySmap game = Robolectric.buildActivity(NativeActivitySmap.class).create().get();
        ActivityBuilder.create(game, UIActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(UIActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(android.R.style.Theme_Translucent_NoTitleBar,
                game.getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource());

        UIActivity ui = Robolectric.buildActivity(UIActivity.class, intent).setup().get();
        AbsoluteLayout layout = (AbsoluteLayout) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
        View view = new View(ui);
        ui.AddView(view);
        assertSame(layout, view.getParent());
        ui.RemoveView(view);
        assertNull(view.getParent());
    }
}
