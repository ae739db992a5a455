/*
 * Keeps a list of phone contacts stored through GlobalData.databaseStorage. The list is read from
 * storage when the view is built, new entries come from the system phone picker, and rows are
 * removed through the adapter's callback. The adapter and the storage updates share contactList,
 * so each add or remove changes both the database and the list and then refreshes the adapter.
 */
package com.bralelix.obd.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListContactAdapter;
import com.bralelix.obd.interfaces.RemoveContactInterface;
import com.bralelix.obd.models.Contact;

import java.util.ArrayList;

public class ContactosFragment extends DialogFragment implements RemoveContactInterface {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    private ListContactAdapter adapter;
    private ArrayList<Contact> contactList;

    private View layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read each time the view is built. The same list object goes to the adapter below, so
        // changing the list and notifying the adapter updates the screen.
        contactList = GlobalData.databaseStorage.getContacts();
        layout = inflater.inflate(R.layout.fragment_contactos, container, false);
        LinearLayout ll = (LinearLayout)layout.findViewById(R.id.contacts_add_contact);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks from phone entries rather than whole contacts, so the returned URI points
                // at rows that carry both a display name and a number.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
            }
        });

        ListView lv = (ListView) layout.findViewById(R.id.listview_contacts);
        // The adapter gets this fragment as its RemoveContactInterface and calls removeContact
        // with a row position.
        adapter = new ListContactAdapter(getActivity(),contactList,this,lv);
        lv.setAdapter(adapter);


        Button b = (Button)layout.findViewById(R.id.contacto_bt_aceptar);
        Typeface myTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
        b.setTypeface(myTypeFace);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tv = (TextView)layout.findViewById(R.id.contacts_tv_add_contact);
        tv.setTypeface(myTypeFace);

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    Uri uri = data.getData();
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        // Column indexes are looked up by name once, before any rows are read.
                        int nameIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                        int phoneNumberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        // Each row of the result becomes one Contact, which is saved to storage,
                        // appended to the list and shown.
                        cursor.moveToFirst();
                        do {
                            String name   = cursor.getString(nameIdx);
                            String phoneNumber = cursor. getString(phoneNumberIdx);
                            Contact con = new Contact();
                            con.setName(name);
                            con.setNumber(phoneNumber);
                            GlobalData.databaseStorage.insertContact(con);
                            contactList.add(con);
                            adapter.notifyDataSetChanged();
                        } while (cursor.moveToNext());
                    } catch (Exception e) {
                        // Any error while querying or reading is printed and dropped; contacts
                        // already added in the loop stay added.
                        e.printStackTrace();
                    } finally {
                        // Closed in every case, including after an exception.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void removeContact(int position) {
        // The contact is fetched by position before it is removed from the list, so storage and
        // list drop the same entry.
        GlobalData.databaseStorage.deleteContact(contactList.get(position));
        contactList.remove(position);
        adapter.notifyDataSetChanged();
    }
}
