/*
 * Loads every email in the device's contacts on a background thread started by the constructor,
 * and passes the sorted list to a listener on the thread that created the object. The worker runs
 * refreshData. It queries the contacts, then each contact's email rows, then getPhotoUri for each
 * email, and builds one PeopleContact per distinct email, sorted by name. The results are appended
 * to listContact, and an empty message to the Handler triggers onPeldavikContactLoaded.
 * getListContact returns that same shared list, which stays empty until loading ends.
 */
package us.calnerio.android.infrastructure.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Helper Class to manage Android's People List
 *
 */
public class PeldavikContact {

    private PeldavikContactListener listener;

    private Context context;
    private ArrayList<PeopleContact> listContact;

    public PeldavikContact(Context context) {
        this.context = context;
        this.listContact = new ArrayList<PeopleContact>();

        // The no-argument Handler binds to the Looper of the constructing thread, so
        // onPeldavikContactLoaded runs there. If no listener is set when the message arrives, the
        // notification is dropped.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null)
                    listener.onPeldavikContactLoaded(listContact);
            }
        };
        Runnable runnable = new Runnable() {
            public void run() {
                listContact.addAll(refreshData());
                handler.sendEmptyMessage(0);
            }
        };
        // Loading starts during construction, before any listener can be set, so early
        // onPeldavikContactLoading calls may go unseen.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Return the latest PeopleContact from peoplelist database
     *
     * @return ArrayList<PeopleContact> listContact
     *
     */
    public ArrayList<PeopleContact> getListContact() {
        return listContact;
    }

    /**
     * Set the listener notified while contacts are loading and when loading finishes
     *
     * @param _listener
     *
     */
    public void setOnPeldavikContactLoadedListener(PeldavikContactListener _listener) {
        listener = _listener;
    }

    public interface PeldavikContactListener {
        /**
         * Called on the worker thread, once per contact row, before that contact's emails are
         * read.
         */
        public void onPeldavikContactLoading();

        /**
         * Receives the same list object that this class holds and getListContact returns.
         */
        public void onPeldavikContactLoaded(ArrayList<PeopleContact> listContact);
    }

    /**
     * Held the PeopleContact data Simple Struct
     *
     */
    public class PeopleContact {
        private String name;
        private String email;
        private Uri thumbnail;

        public PeopleContact(String name, String email, Uri thumbnail) {
            super();
            this.name = name;
            this.email = email;
            this.thumbnail = thumbnail;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public Uri getThumbnail() {
            return thumbnail;
        }

        @Override
        public String toString() {
            return "PeopleContact [name=" + name + ", email=" + email
                    + ", thumbnail=" + thumbnail + "]";
        }

        /**
         * Identity is the owning PeldavikContact plus email only; name and thumbnail are ignored, so
         * two people sharing an email count as duplicates.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((email == null) ? 0 : email.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Consistent with hashCode: two objects are equal when they share the outer instance
            // and have equal emails, with two nulls counting as equal. This is what lets
            // refreshData drop repeated emails.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PeopleContact other = (PeopleContact) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (email == null) {
                if (other.email != null)
                    return false;
            } else if (!email.equals(other.email))
                return false;
            return true;
        }

        private PeldavikContact getOuterType() {
            return PeldavikContact.this;
        }

    }

    /**
     * Querying to ContactProvider to get Email Address and Name and thumbail if there is any
     *
     * @return ArrayList<PeopleContact>
     */

    private ArrayList<PeopleContact> refreshData() {

        ArrayList<PeopleContact> listPeopleContacts = new ArrayList<PeopleContact>();

        Cursor cur = null, emailCur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // The null projection and null selection return all columns of all contacts.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    if (listener != null)
                        listener.onPeldavikContactLoading();

                    String id = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Email rows are selected by contact ID through a bound argument.
                    emailCur = context
                            .getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                            + " = ?", new String[]{id}, null);
                    while (emailCur.moveToNext()) {
                        String email = emailCur
                                .getString(emailCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        // A contact with several emails gives one entry per email, all sharing the
                        // contact's name and photo.
                        // A contact with no display name is listed under its email, as Android
                        // names such contacts.
                        PeopleContact p = new PeopleContact(name != null ? name : email, email, getPhotoUri(Long.parseLong(id)));
                        // contains is a linear scan using equals. An email already listed under
                        // another contact is skipped, so it keeps the first contact's name.
                        if (!listPeopleContacts.contains(p))
                            listPeopleContacts.add(p);
                    }
                    // Closed for each contact. The finally block closes this cursor only when an
                    // exception has left it open.
                    emailCur.close();

                }
            }
        } catch (Exception e) {

        } finally {
            // Any exception ends the scan early, and the contacts gathered so far are still sorted
            // and returned.
            if (emailCur != null && !emailCur.isClosed()) emailCur.close();
            if (cur != null) cur.close();
        }

        // Example: "Bob" sorts before "alice", because uppercase letters order before lowercase
        // ones in compareTo.
        Collections.sort(listPeopleContacts, new Comparator<PeopleContact>() {
            @Override
            public int compare(PeopleContact p1, PeopleContact p2) {
                // Sorting is case-sensitive by display name.
                return p1.name.compareTo(p2.name);
            }
        });
        return listPeopleContacts;

    }

    /**
     * Querying to ContactsContract.Data to get Uri of the Image Thumbnail and return it
     *
     * @return uri
     */
    public Uri getPhotoUri(long contactId) {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // Only whether a Photo data row exists is checked; none of its columns are read.
            Cursor cursor = contentResolver
                    .query(ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                                    + ContactsContract.Data.MIMETYPE + "='"
                                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                                    + "'", null, null);

            if (cursor != null) {
                boolean hasPhoto = cursor.moveToFirst();
                cursor.close();
                if (!hasPhoto) {
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Built from the contact ID alone, as the contact URI with the photo directory appended. A
        // null result means no photo row, a null cursor or a failed query.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri
                .withAppendedPath(person,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    }

}
