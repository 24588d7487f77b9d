/*
 * Tests the side-menu contacts screen against a fake device contacts provider. Phones keeps
 * inserted rows in memory and answers every query with only the requested columns, ignoring
 * selection and sort order. deviceContacts registers it under the contacts authority, inserts rows
 * and grants READ_CONTACTS before a test launches the app. The tests cover listing with a
 * contact's several numbers merged into one entry, search handing over new rows, dialing from a
 * row, the empty state, name-less contacts sorting last and reused row views.
 */
package com.veldatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.adapters.ContactsListAdapter;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.commons.ContactsWork;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts screen of the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The device's contacts provider: keeps the phone rows inserted and answers the columns asked for. */
    public static class Phones extends ContentProvider {
        /**
         * Rows in insertion order, kept for this provider instance; delete and update change
         * nothing, so rows are never removed.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the projection, and a column a row lacks becomes
            // null: projection {NUMBER, DISPLAY_NAME} over a row with no name gives {"111", null}.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the single phone row type.
            return Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Gives the device these contacts (id, name, number; ...) and lets the app read them. */
    static void deviceContacts(Object... contacts) {
        // Registered before the inserts, so the resolver sends them to this new provider.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
        // Arguments come in triples of id, name and number. Ids must be boxed Long (1L), since an
        // Integer fails the cast, and a name may be null.
        for (int i = 0; i < contacts.length; i += 3) {
            ContentValues row = new ContentValues();
            row.put(Phone.CONTACT_ID, (Long) contacts[i]);
            row.put(Phone.DISPLAY_NAME, (String) contacts[i + 1]);
            row.put(Phone.NUMBER, (String) contacts[i + 2]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
        }
        // Granted before the app is launched, so the first contacts read already has permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_CONTACTS);
    }

    private static VeldatroMainActivity openContacts() {
        VeldatroMainActivity activity = CallTest.launch(false);
        MenuTest.openFromMenu(activity, 4);
        return activity;
    }

    @Test
    public void listsSearchesAndDialsTheDeviceContacts() throws Exception {
        // Both Boris rows share contact id 2, so three rows give two entries. Numbers are shown as
        // digits only: "+49 30-1234567" becomes "49301234567".
        deviceContacts(1L, "Anna Berg", "+49 30-1234567", 2L, "Boris", "+380 44-1234567", 2L, "Boris", "79001112233");
        VeldatroMainActivity activity = openContacts();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Berg", ((TextView) row.findViewById(R.id.nickNameView)).getText().toString());
        assertEquals("49301234567", ((TextView) row.findViewById(R.id.phone)).getText().toString());

        activity.findViewById(R.id.searchBtn).performClick();
        EditText search = (EditText) activity.findViewById(R.id.search);
        // Only "Anna Berg" contains "a"; "Boris" does not, so one row remains.
        search.setText("a");
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        // Kept so the test can show that searching "bor" installs a new adapter instead of
        // changing this one.
        ListAdapter shown = list.getAdapter();
        search.setText("bor");
        SelectTest.searched(activity.getSupportFragmentManager().findFragmentByTag("ContactsFragment"));
        // the rows shown change only when the new ones are handed over
        assertEquals("Anna Berg", ((ContactItem) shown.getItem(0)).getNickName());
        TestSupport.await(() -> list.getAdapter() != shown && list.getAdapter().getCount() == 1);
        // Tapping Boris opens the call screen with his first number, its country chosen from the
        // 380 prefix.
        list.performItemClick(null, 0, 0);
        TestSupport.await(() -> activity.findViewById(R.id.call_btn) != null);
        assertEquals("380441234567", CallTest.text(activity, R.id.phone));
        assertEquals("Ukraine (380)", CallTest.text(activity, R.id.selCountry));
    }

    @Test
    public void withoutContactsTheScreenSaysSo() {
        // No triples: the provider is set up and the permission granted, but the query returns an
        // empty cursor.
        deviceContacts();
        VeldatroMainActivity activity = openContacts();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void contactsWithoutNameSortLastAndARowShowsOnlyItsOwnNumber() {
        // The second contact has no name and still sorts after "Boris".
        deviceContacts(1L, "Boris", "+380 44-1234567", 2L, null, "111");
        List<ContactItem> contacts = ContactsWork.queryContactInfo(RuntimeEnvironment.getApplication());
        assertEquals("Boris", contacts.get(0).getNickName());
        assertNull(contacts.get(1).getNickName());

        // Giving row 1 a name and no numbers, then rendering it into the view made for row 0,
        // checks that Boris's number is cleared rather than left in the reused view.
        contacts.set(1, new ContactItem("Anna", null, new ArrayList<String>()));
        ContactsListAdapter adapter = new ContactsListAdapter(RuntimeEnvironment.getApplication(), R.layout.list_item_contact_sticky, contacts);
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.phone)).getText().toString());
    }
}
