/*
 * Drives the emergency-contacts dialog from end to end. It seeds one stored contact, opens the
 * dialog from the main screen's drawer, feeds two phone picks through a content provider
 * registered under the contacts authority, then deletes a row. The provider gives back the same
 * single phone row for any query, so any URI the dialog reads back yields one known name and
 * number. stored() reads the database directly, so each step can compare the list on screen with
 * what was written.
 */
package com.bralelix.obd.dialogs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.PrincipalActivity;
import com.bralelix.obd.models.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: drawer item 2 opens the emergency contacts; a phone picked in the contacts app is added,
 * listed and stored, and the row's delete icon removes it.
 */
@RunWith(ObdTestRunner.class)
public class ContactosFragmentTest {

	/** The phones of the contacts app, as its provider answers for a picked phone row. */
	public static class Phones extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores every argument and builds a new one-row cursor on each call. The cursor
			// carries the display-name and number columns that the dialog's read of the picked
			// phone is expected to use.
			MatrixCursor phone = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER});
			phone.addRow(new Object[] {"Marta", "600333444"});
			return phone;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. The write methods below return null or
			// zero because only reads are exercised.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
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

	private static List<String> stored() {
		// Joins each contact's name and number with a space, in the order the storage returns
		// them, so the list's toString can be compared as one string.
		List<String> names = new ArrayList<String>();
		for (Contact contact : GlobalData.databaseStorage.getContacts()) {
			names.add(contact.getName() + " " + contact.getNumber());
		}
		return names;
	}

	@Test
	public void contactsArePickedListedAndRemoved() {
		TestSupport.startServer();
		TestSupport.logIn("ana@correo.es", "secreto1");
		Contact luis = new Contact();
		luis.setName("Luis");
		luis.setNumber("600111222");
		GlobalData.databaseStorage.insertContact(luis);
		Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);

		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		((ListView) principal.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		DialogFragment contacts = (DialogFragment) principal.getSupportFragmentManager().findFragmentByTag("Contactos");
		ListView list = (ListView) contacts.getDialog().findViewById(R.id.listview_contacts);
		assertEquals(1, list.getCount());

		Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7"));
		// The cancelled result comes first. The count check on the next pass runs before that
		// pass's result, so it proves a cancel adds nothing and only the RESULT_OK pass adds the
		// phone.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			contacts.getDialog().findViewById(R.id.contacts_add_contact).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(principal).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
			assertEquals(1, list.getCount());
			shadowOf(principal).receiveResult(pick.intent, result, picked);
		}
		// Runs the posted work so the insert reaches both the list and the storage before the
		// counts are read.
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getCount());
		assertEquals("[Luis 600111222, Marta 600333444]", stored().toString());
		TextView secondName = (TextView) list.getChildAt(1).findViewById(R.id.row_contact_name);
		assertEquals("Marta", secondName.getText().toString());

		// Deleting row 0 removes the contact seeded before the dialog opened, leaving only the
		// picked one in storage and on screen.
		list.getChildAt(0).findViewById(R.id.row_contact_btn_del).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[Marta 600333444]", stored().toString());
		assertEquals(1, list.getCount());
	}
}
