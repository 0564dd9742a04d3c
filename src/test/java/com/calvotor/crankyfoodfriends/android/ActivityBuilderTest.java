/*
 * Checks that ActivityBuilder, called from a thread other than the main one (as the engine does),
 * starts UIActivity with the translucent no-title theme. It then checks that a UITextView built
 * from such a thread ends up inside the activity's content view and reports text edits to the
 * engine stub. After each engine-thread call the main looper is idled, so UI work posted from that
 * thread runs before anything is checked.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class ActivityBuilderTest {
    /** Runs work on a thread of its own, as the engine calls, and waits for it. */
    private static void fromEngine(Runnable work) throws Exception {
        Thread engine = new Thread(work);
        engine.start();
        // join blocks the test thread until the work has returned; any UI work it posted is still
        // queued on the main looper at that point.
        engine.join();
    }

    @Test
    public void engineOpensTheOverlayAndTypesIntoATextView() throws Exception {
        Start.host();
        final NativeActivitySmap game = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume().get();
        fromEngine(() -> ActivityBuilder.create(game, UIActivity.class));
        // Runs what the engine-thread call queued on the main looper, so the started intent has
        // been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The theme comes from the manifest entry for the started component, not from the intent.
        assertEquals(android.R.style.Theme_Translucent_NoTitleBar,
                game.getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource());
        Robolectric.buildActivity(UIActivity.class, intent).setup();

        final UIActivity ui = UIActivity.GetActivity();
        // A one-element array lets the lambda pass back the view it builds, since a lambda cannot
        // assign a local variable.
        final UITextView[] tv = new UITextView[1];
        fromEngine(() -> tv[0] = new UITextView(ui, 7));
        shadowOf(Looper.getMainLooper()).idle();
        // The edit text's parent must be the first child of the activity's content frame.
        assertSame(((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0), tv[0].m_editText.getParent());
        tv[0].m_editText.getText().append("hi");
        shadowOf(Looper.getMainLooper()).idle();
        List<Engine.Call> calls = Engine.calls("textview_callback_onTextChanged");
        // The last recorded call carries the view id 7 given to the constructor, followed by the
        // text "hi" twice.
        assertArrayEquals(new Object[] {7, "hi", "hi"}, calls.get(calls.size() - 1).args);
    }
}
