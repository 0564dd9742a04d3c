/*
 * Checks the contacts picker and the mail hand-off of NativeActivitySmap against a fake contacts
 * provider. setUp registers Contacts under the contacts authority before it builds the activity.
 * The tests then read the activity's mail hashes, open a UIAddressBook dialog whose list is
 * reached through list, and check the engine calls the stub recorded on a click or a cancel. The
 * first test adds an account first; the second leaves the account manager empty.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /** The device's contacts: Al (7) with two addresses, Bo (3) with one, Cy (9) with none. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "data1", "display_name"});
            // Email-kind queries get address rows and every other query gets name rows, so Cy has
            // a name but no address. Al's two addresses are split by Bo's, so a correct result
            // must group by contact id rather than by row order.
            if (args[0].equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                c.addRow(new Object[] {"7", "al@x.jp", null});
                c.addRow(new Object[] {"3", "bo@x.jp", null});
                c.addRow(new Object[] {"7", "al2@x.jp", null});
            } else {
                // Names come in a different order from addresses (3, 9, 7 against 7, 3, 7); the
                // expected key order 7 then 3 follows the address rows.
                c.addRow(new Object[] {"3", null, "Bo"});
                c.addRow(new Object[] {"9", null, "Cy"});
                c.addRow(new Object[] {"7", null, "Al"});
            }
            return c;
        }

        /**
         * Returning true reports a successful start for the provider; the write methods do nothing
         * because the tests only query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    NativeActivitySmap game;

    @Before
    public void setUp() throws Exception {
        Start.host();
        // Registered before the activity is built, so the contact lookups made from here on
        // resolve to the rows above.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        game = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume().get();
    }

    /**
     * Relies on the dialog's content root holding a container whose second child is the list; a
     * different dialog layout makes these casts fail.
     */
    static ListView list(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void contactsPickerAndMail() {
        // The shadow account manager now holds one Google-type account, which IsAccount must see;
        // noAccountAndCancel checks the opposite case.
        shadowOf(AccountManager.get(game)).addAccount(new Account("me@x.jp", "com.google"));
        assertTrue(game.IsAccount());
        // Keys follow the order in which each contact id first appears among the address rows, 7
        // then 3. Cy (9) has no address and appears in none of the three hashes.
        assertEquals(List.of("7", "3"), NativeActivitySmapBase.GetMailKeyHash());
        assertEquals(Map.of("7", List.of("al@x.jp", "al2@x.jp"), "3", List.of("bo@x.jp")), NativeActivitySmapBase.GetMailHash());
        assertEquals(Map.of("7", "Al", "3", "Bo"), NativeActivitySmapBase.GetMailTargetHash());

        // Out of touch mode the laid-out list selects row 0, which is not a choice.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        UIActivity ui = Robolectric.buildActivity(UIActivity.class).setup().get();
        // The id 11 comes back as the first argument of each engine callback from this book.
        UIAddressBook book = new UIAddressBook(ui, 11);
        book.Show();
        // Idles the main looper so queued work, such as laying out the list, has run before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = list(dialog);
        // Three rows: Al's two addresses, then Bo's one, so row 1 is Al's second address.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(dialog.isShowing());
        assertEquals(Map.of("displayname", "Al", "address", "al2@x.jp"), list.getAdapter().getItem(1));
        // A click on row 1 reports the book's id and that row's address to the engine, closes the
        // dialog and empties the key hash.
        shadowOf(list).performItemClick(1);
        assertEquals("[callback_onClick[11, al2@x.jp]]", Engine.calls("callback_onClick").toString());
        assertFalse(dialog.isShowing());
        assertTrue(NativeActivitySmapBase.GetMailKeyHash().isEmpty());

        // Shown again, it lists the addresses as they are now: none.
        book.Show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(dialog).getAdapter().getCount());

        // SendMail starts a SENDTO intent whose mailto data carries the recipient and whose extras
        // carry the subject and the body.
        game.SendMail("a@b.c", "s", "t");
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("s", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("t", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noAccountAndCancel() {
        // No account was added in this test, so IsAccount is false.
        assertFalse(game.IsAccount());

        new UIAddressBook(Robolectric.buildActivity(UIActivity.class).setup().get(), 11).Show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog delivers its cancel listener through a posted message, so the engine hears the
        // cancel only after the looper idles.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[callback_onCancel[11]]", Engine.calls("callback_onCancel").toString());
        assertFalse(dialog.isShowing());
    }
}
