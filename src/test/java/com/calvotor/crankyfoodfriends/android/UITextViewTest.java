/*
 * Tests UITextView: an EditText plus a TextView counting the characters left, both added to the
 * activity's overlay layout. type appends to the field as a keyboard would and returns the
 * engine's last text-changed arguments. setText sets the text and idles, at reads a view's
 * absolute position, and measuredHeight remeasures the field to get the height it picks for
 * itself.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UITextViewTest {
    private UIActivity ui;
    private UITextView tv;

    @Before
    public void setUp() {
        ui = Robolectric.buildActivity(UIActivity.class).setup().get();
        tv = new UITextView(ui, 21);
        // A limit of 5 characters drives the remaining count and its colour.
        tv.SetTextLength(5);
    }

    /** Types into the field as the keyboard does; returns what the engine heard last. */
    private Object[] type(String keys) {
        tv.m_editText.getText().append(keys);
        shadowOf(Looper.getMainLooper()).idle();
        List<Engine.Call> calls = Engine.calls("textview_callback_onTextChanged");
        return calls.get(calls.size() - 1).args;
    }

    private void setText(String text) {
        tv.SetText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AbsoluteLayout.LayoutParams at(View view) {
        return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
    }

    private int measuredHeight() {
        tv.m_editText.forceLayout();
        // Both specs 0 mean UNSPECIFIED, so the height comes only from the field's own rule about
        // the visible frame.
        tv.m_editText.measure(0, 0);
        return tv.m_editText.getMeasuredHeight();
    }

    @Test
    public void typingShowsTheRestAndReachesTheEngine() {
        ViewGroup layout = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(layout, tv.m_editText.getParent());
        assertSame(layout, tv.m_textView.getParent());
        assertEquals("asset/ttf/BerlinSansDemi.ttf",
                shadowOf(tv.m_editText.getTypeface()).getFontDescription().getFamilyName());
        assertTrue(tv.IsNoLength());
        // The engine gets the id and then the text twice; the two text forms differ only for
        // characters such as emoji, as the other test shows.
        assertArrayEquals(new Object[] {21, "abc", "abc"}, type("abc"));
        // The remaining count is 5 - 3 = 2, shown in grey while within the limit.
        assertEquals("2", tv.m_textView.getText().toString());
        assertEquals(0xffbfbfbf, tv.m_textView.getCurrentTextColor());
        assertTrue(tv.IsEndTextEditting());

        setText("xy");
        assertEquals("xy", tv.GetText());
        tv.Hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tv.IsShow() || tv.m_textView.isShown());
        // Hide and Show reach the counter only after the looper runs.
        tv.Show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tv.IsShow() && tv.m_textView.isShown());

        tv.SetDrawRect(10, 400, 300, 128);
        tv.SetLineNum(3);
        tv.SetFontSize(40);
        tv.SetRestNumPos(5, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40f, tv.m_editText.getTextSize(), 0f);
        // The width is not the 300 passed in but the painted width of three of that character at
        // size 40, rounded up.
        assertEquals((int) Math.ceil(tv.m_editText.getPaint().measureText("間間間")), at(tv.m_editText).width);
        // The field's y is the rect's second value, 400, and the counter's y is the second value
        // given to SetRestNumPos, 6.
        assertEquals(400, at(tv.m_editText).y);
        assertEquals(6, at(tv.m_textView).y);

        // The keyboard leaves the frame above the field's bottom: the field shrinks to it.
        Rect frame = new Rect();
        ui.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // For example, a frame bottom of 800 gives a height of 400.
        assertEquals(frame.bottom - 400, measuredHeight());
        // The same, with the overlay 20 pixels below the screen's top.
        ((View) layout.getParent()).setPadding(0, 20, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The 20-pixel padding moves the field's top to 420 on screen, so a frame bottom of 800
        // would give 380.
        assertEquals(frame.bottom - 420, measuredHeight());
        // Wholly under the keyboard.
        tv.SetDrawRect(10, frame.bottom, 300, 128);
        shadowOf(Looper.getMainLooper()).idle();
        // A field that starts at the frame's bottom gets height 0.
        assertEquals(0, measuredHeight());

        tv.DeleteView();
        // DeleteView detaches both views from the layout.
        assertNull(tv.m_editText.getParent());
        assertNull(tv.m_textView.getParent());
    }

    @Test
    public void overLengthEmojiAndNewlines() {
        type("abcdefg");
        // Seven characters against a limit of 5 show -2 in red, and IsEndTextEditting turns false.
        assertEquals("-2", tv.m_textView.getText().toString());
        assertEquals(0xffff4000, tv.m_textView.getCurrentTextColor());
        assertFalse(tv.IsEndTextEditting());

        setText("");
        // The surrogate pair stays in the first text form but becomes a single ? in the second.
        assertArrayEquals(new Object[] {21, "a\uD83D\uDE00", "a?"}, type("a\uD83D\uDE00"));

        setText("");
        type("a\nb");
        // Without SetLineBreakMax the newline is removed, so "a\nb" becomes "ab".
        assertEquals("ab", tv.GetText());

        tv.SetLineBreakMax(3);
        setText("");
        // With a maximum of 3, the third of three newlines in a row is dropped, and a later
        // newline after b is refused altogether.
        assertEquals("a\n\nb", type("a\n\n\nb")[1]);
        type("\n");
        assertEquals("a\n\nb", tv.GetText());

        tv.SetLineBreakMax(5);
        setText("\n\n");
        // With a maximum of 5, text already holding two newlines does not take a third.
        assertEquals("\n\n", type("\n")[1]);
        assertEquals("\n\n", tv.GetText());
    }
}
