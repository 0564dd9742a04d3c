/*
 * Tests UIPicker in its number mode and its string mode for the picker id 31. show opens the
 * dialog and returns the container whose child 0 is the title and child 1 the list. rows reads the
 * list's strings. dismissHeard checks that the picker has closed and returns the last dismiss
 * arguments the engine heard: the id and a row index.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UIPickerTest {
    private UIPicker picker;

    @Before
    public void setUp() {
        picker = new UIPicker(Robolectric.buildActivity(UIActivity.class).setup().get(), 31);
    }

    /** The dialog's title and list. */
    private ViewGroup show() {
        picker.Show();
        // The dialog is read only after the main looper has run the queued work.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && picker.IsShow());
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String[] rows(ViewGroup dialog) {
        ListView list = (ListView) dialog.getChildAt(1);
        String[] rows = new String[list.getAdapter().getCount()];
        // Each adapter item is one row's text, cast to String.
        for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getAdapter().getItem(i);
        return rows;
    }

    private Object[] dismissHeard() {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.IsShow() || ShadowDialog.getLatestDialog().isShowing());
        // Takes the last call, since a test can dismiss the picker more than once.
        List<Engine.Call> calls = Engine.calls("picker_callback_onDissmiss");
        return calls.get(calls.size() - 1).args;
    }

    @Test
    public void numberPickerTapSendsTheRowToTheEngine() {
        picker.SetNumBase(1);
        picker.SetDataNum(3);
        // Index 1 in a list starting at 1 is the row "2", which must show as checked.
        picker.SetSelectedIndex(1);
        ViewGroup dialog = show();
        assertArrayEquals(new String[] {"1", "2", "3"}, rows(dialog));
        ListView list = (ListView) dialog.getChildAt(1);
        assertEquals(1, list.getCheckedItemPosition());
        // Clicking position 2 reports index 2 to the engine, and GetSelectNum then gives base plus
        // index: 1 + 2 = 3.
        list.performItemClick(null, 2, 2);
        assertArrayEquals(new Object[] {31, 2}, dismissHeard());
        assertEquals(3, picker.GetSelectNum());
    }

    @Test
    public void stringsTitleHideAndEmptyNumberList() {
        // Type 1 lists the added strings instead of numbers.
        picker.SetType(1);
        picker.AddString("x");
        picker.AddString("y");
        picker.SetTitle("before");
        ViewGroup dialog = show();
        assertArrayEquals(new String[] {"x", "y"}, rows(dialog));
        TextView title = (TextView) dialog.getChildAt(0);
        assertEquals("before", title.getText().toString());
        picker.SetTitle("after");
        // The new title reaches the shown dialog once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("after", title.getText().toString());
        picker.Hide();
        // Hide also reports a dismiss, here with index 0.
        assertArrayEquals(new Object[] {31, 0}, dismissHeard());

        picker.SetType(0);
        // With no SetDataNum call, the number list has a single row, the base 7.
        picker.SetNumBase(7);
        assertArrayEquals(new String[] {"7"}, rows(show()));
    }
}
