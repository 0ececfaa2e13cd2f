/*
 * Exposes the device contacts and the line-1 phone number to a Cordova web layer. execute matches
 * the action name against the five constants and hands each query to the Cordova thread pool, so
 * content-resolver work runs off the calling thread. Each runnable answers through the shared
 * CallbackContext with a JSONArray or JSONObject, or with the shared error object. The two
 * single-contact actions position a cursor on a matching row and pass it to contact2JSON, which
 * adds a photo URI from getPhotoUri and a deduplicated phone list. The export action instead walks
 * phone rows directly and groups consecutive rows by display name.
 */
package com.brabenor.plugins;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABPlugin extends CordovaPlugin {

    /**
     * Action names sent from JavaScript; execute compares each with equals, so matching is exact
     * and case-sensitive.
     */
    public static final String ACTION_ALL_CONTACTS = "getAllContactsWithPhone";
    public static final String ACTION_ALL_CONTACTS_TO_EXPORT = "getAllContactsWithPhoneToExport";
    public static final String ACTION_CONTACT_BY_ID = "getContactById";
    public static final String ACTION_CONTACT_BY_PHONE = "getContactByPhone";
    public static final String PHONE_NUMBER = "getPhoneNumber";

    private ContentResolver getContentResolver() {
        return this.cordova.getActivity().getContentResolver();
    }

    /**
     * Honeycomb is API 11; below it the code uses DISPLAY_NAME instead of the *_PRIMARY
     * display-name and sort-key columns.
     */
    private boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Starts true, so every matched action reports that it was handled; only an unknown action
        // or the by-phone IllegalArgumentException path sets it to false.
        boolean ret = true;

        final ContentResolver cr = getContentResolver();
        // Built once and captured by the runnables; this put runs before the try, so a
        // JSONException here would leave execute uncaught.
        final JSONObject error = new JSONObject().put("error", "Imposible acceder a los datos del teléfono");
        try {
          if (PHONE_NUMBER.equals(action)) {
              this.cordova.getThreadPool().execute(new Runnable() {
                  public void run() {
                      try {
                          // getPhoneNumber returns "" rather than null, so the object always has a
                          // number key; a SecurityException from the telephony service, e.g.
                          // without the needed phone permission, sends the error object instead.
                          callbackContext.success(new JSONObject().put("number", getPhoneNumber()));
                      } catch (JSONException e) {
                          callbackContext.success(new JSONObject());
                      } catch (SecurityException e) {
                          callbackContext.error(error);
                      }
                  }
              });
          } else if (ACTION_ALL_CONTACTS.equals(action)) {
              this.cordova.getThreadPool().execute(new Runnable() {
                  public void run() {
                      List<String> names = new ArrayList<String>();
                      Cursor cur = null;
                      try {
                         // Because + binds tighter than ?:, the COLLATE LOCALIZED ASC suffix
                         // attaches only to DISPLAY_NAME, so on Honeycomb and later the rows are
                         // ordered by SORT_KEY_PRIMARY alone.
                         cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                  null, 
                                  null,
                                  null,
                                  hasHoneycomb() ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME
                                  + " COLLATE LOCALIZED ASC");
      
                         // An empty provider is answered with an empty array, not an error; a null
                         // cursor would throw here and reach the catch below, which sends the
                         // error.
                         if (cur.getCount() > 0) {
                              Log.i("ABPlugin", cur.getCount() + " contacts retrieved");
      
                              // Column indexes are resolved once before the loop because they are
                              // the same for every row.
                              int indexName = cur
                                      .getColumnIndex(hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                                              : ContactsContract.Contacts.DISPLAY_NAME);
                              int indexContactId = cur
                                      .getColumnIndex(ContactsContract.Contacts._ID);
                              int indexHasPhones = cur
                                      .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                              JSONArray contacts = new JSONArray();
                              // HAS_PHONE_NUMBER is read as a string and parsed; a non-numeric
                              // value throws NumberFormatException, which aborts the whole listing
                              // through the outer catch.
                              while (cur.moveToNext()) {
                                  /*
                                  Phone number?
                                  */
                                  if (Integer.parseInt(cur.getString(indexHasPhones)) > 0) {
                                      //retrieve contactid and name
                                      String id = cur.getString(indexContactId);
                                      String name = cur.getString(indexName);
                                      // se quedan solo nombres unicos
                                      if (!names.contains(name)) {
                                          // names holds every name already emitted, so only the
                                          // first contact with a given display name, in sort
                                          // order, is returned; e.g. two contacts both named Ana
                                          // yield one entry with the first one's id. The list
                                          // lookup is linear, so the loop is quadratic in the
                                          // number of contacts.
                                          try {
                                              JSONObject p = new JSONObject().put("contactId", id).put("name", name);
                                              contacts.put(p);
                                              names.add(name);
                                          } catch (JSONException ex) {
                                              // A failed put skips only this contact and the loop
                                              // continues; its name is not recorded, so a later
                                              // contact with the same name can still be added.
                                              Logger.getLogger(ABPlugin.class.getName()).log(Level.SEVERE, null, ex);
                                          }
                                      }
                                  }
                              }
                              Log.i("ABPlugin ", contacts.length() + " contacts with phone");
                              callbackContext.success(contacts);
                          } else {
                              callbackContext.success(new JSONArray());
                          }
                    } catch (Exception e) {
                        callbackContext.error(error);
                    } finally {
                        // Closing in finally releases the cursor on the success, empty and error
                        // paths alike.
                        if (cur != null) {
                            cur.close();
                        }
                    }
                  }
              });
          } else if (ACTION_ALL_CONTACTS_TO_EXPORT.equals(action)) {
              this.cordova.getThreadPool().execute(new Runnable() {
                  public void run() {
                      // The phone data table has one row per phone number, so a contact with three
                      // numbers appears as three rows; the projection carries only the five
                      // columns read below.
                      Uri phonesUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                      String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                          ContactsContract.CommonDataKinds.Phone.LABEL, 
                          ContactsContract.CommonDataKinds.Phone.TYPE,
                          ContactsContract.CommonDataKinds.Phone.NUMBER};
                      
                      // This cursor is closed only on the success, empty and JSONException paths;
                      // any other exception leaves it open.
                      try {
                      // Ordering by display name keeps each contact's phone rows adjacent, which
                      // the grouping loop below relies on.
                      Cursor people = getContentResolver().query(phonesUri, projection,
                                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                                + " COLLATE LOCALIZED ASC");
                        
                    if (people.getCount() > 0) {
                        
                      JSONArray contacts = new JSONArray();
                      
                      int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                      int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                      int indexNumberLabel= people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                      int indexType= people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                      int indexCId= people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);     
                        
                      // getCount() > 0 was checked, so the cursor has a first row; do/while
                      // processes that row before the first moveToNext.
                      people.moveToFirst();
                      String prevName = null, prevCId = null;
                      try {
                          /*
                          Construyo un array con todos los telefonos de continuo
                          hasta que el nombre cambia.
                          */
                          JSONArray phones = new JSONArray();
                          do {
                              String name   = people.getString(indexName);
                              String contactId = people.getString(indexCId);
                              
                              // A name change closes the previous group: rows (Ana,1,555),
                              // (Ana,1,666), (Bo,2,777) emit Ana with two phones when Bo is read.
                              // Grouping looks only at the name, so adjacent rows of different
                              // contacts sharing a display name form one entry carrying the
                              // contactId of the group's last row.
                              if (prevName != null && !prevName.equals(name)) {
                                  Log.i("ABPlugin","Guardo contacto: " + prevName);
                                  JSONObject jo = new JSONObject();
                                  jo.put("contactId", prevCId)
                                    .put("name", prevName);
                                  jo.put("phones", phones);
                                  contacts.put(jo);
                                  // A fresh array is required because the emitted object keeps a
                                  // reference to the old one.
                                  phones = new JSONArray();
                              }
                              
                              String number = people.getString(indexNumber);
                              int phoneType = people.getInt(indexType);
                              String customLabel =  people.getString(indexNumberLabel);
                              // getTypeLabel yields the localized label for the numeric type, or
                              // customLabel for a custom type; its CharSequence result is cast to
                              // String.
                              String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(cordova.getActivity().getResources(), phoneType, customLabel);
                              JSONObject p  = new JSONObject().put("label", phoneLabel).put("phone", number);
                              phones.put(p);

                              prevName = name;
                              prevCId = contactId;
                          } while (people.moveToNext());
                          // el ultimo contacto queda pendiente al salir del bucle
                          if (phones.length() > 0) {
                              JSONObject jo = new JSONObject();
                              jo.put("contactId", prevCId)
                                .put("name", prevName);
                              jo.put("phones", phones);
                              contacts.put(jo);
                          }
                          Log.i("ABPlugin ", contacts.length() + " contacts with phone");
                          callbackContext.success(contacts);
                          people.close();
                      } catch (JSONException ex) {
                          Logger.getLogger(ABPlugin.class.getName()).log(Level.SEVERE, null, ex);
                          people.close();
                          // A JSON failure discards everything gathered and answers with an empty
                          // array rather than the error object.
                          callbackContext.success(new JSONArray());
                      }
                  } else {
                      people.close();
                      callbackContext.success(new JSONArray());
                  }
                  } catch (Exception e) {
                      callbackContext.error(error);
                  }
                  }
              });
          } else if (ACTION_CONTACT_BY_ID.equals(action)) {
              // getLong throws JSONException when the first argument is not numeric; the catch at
              // the end of execute then answers with an empty object, and execute still returns
              // true.
              Log.i("ABPlugin","Contact By ID: " + args.getLong(0) + " search");
              // The id is bound through the ? placeholder of the selection rather than
              // concatenated.
              final String contactId = args.getString(0);
              this.cordova.getThreadPool().execute(new Runnable() {
                  public void run() {
                      Cursor cur = null;
                      try {
                        cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                  null, 
                                  ContactsContract.Contacts._ID + " = ?",
                                  new String[]{contactId}, 
                                  null);
          
                        // An unknown id leaves the cursor empty and is answered with an empty
                        // object; otherwise contact2JSON reads the current row.
                        if (cur.moveToFirst()) {
                            Log.i("ABPlugin", "Tenemos resultados al buscar por ID");
                            callbackContext.success(contact2JSON(cur));
                        } else {
                            callbackContext.success(new JSONObject());
                        }
                    } catch (Exception e) {
                        callbackContext.error(error);
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                      
                  }
              });
          } else if (ACTION_CONTACT_BY_PHONE.equals(action)) {
              // A lookup-specific message, shared by the runnable's catch and the
              // IllegalArgumentException catch below.
              final JSONObject lookupError = new JSONObject().put("error", "Imposible recuperar el contacto a través del teléfono");
              try {
                  Log.i("ABPlugin","Contact By Phone number: " + args.getString(0) + " search");
                  final String p = args.getString(0);
                  this.cordova.getThreadPool().execute(new Runnable() {
                      public void run() {
                          // PhoneLookup filters by a number given as a path segment; Uri.encode
                          // escapes characters such as spaces so the number stays a single
                          // segment.
                          Uri uri = Uri.withAppendedPath(
                                  ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                  Uri.encode(p));
      
                          Cursor cur = null;
                          JSONArray contacts = new JSONArray();
                          try {
                            cur = getContentResolver()
                                      .query(uri,
                                              null, 
                                              null,
                                              null, 
                                              null);
              
                            // Only the first match is converted, so the array holds zero or one
                            // contact.
                            if (cur.moveToFirst()) {
                                contacts.put(contact2JSON(cur));
                            }
                        } catch (Exception e) {
                            callbackContext.error(lookupError);
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                        // Runs after finally on every path: on success it sends the array, which
                        // is empty when no contact matched, and on the exception path it follows
                        // the error already sent.
                        callbackContext.success(contacts);
                      }
                  });
              } catch (IllegalArgumentException e) {
                  // Sends lookupError and makes execute return false.
                  callbackContext.error(lookupError);
                  ret = false;
              }
          } else {
              // An unrecognized action returns false without invoking the callback.
              ret = false;
          }
        } catch (JSONException e) {
            // A JSONException while reading args is answered with an empty object rather than an
            // error.
            callbackContext.success(new JSONObject());
        }
        return ret;
    }

    /**
     * Reads _ID and the display-name column from the row cur is positioned on; callers close cur
     * in their own finally. Returns an object with contactId, name, photo and phones, or an empty
     * object if a put fails.
     */
    private JSONObject contact2JSON(Cursor cur) {
        ContentResolver cr = getContentResolver();
        JSONObject jo = new JSONObject();
        try {
            String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            Log.i("ABPlugin","Recuperado contacto con ID = " + contactId);
            String name = cur
                    .getString(cur.getColumnIndex(
                            hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                                    : ContactsContract.Contacts.DISPLAY_NAME));
            jo.put("contactId", contactId).put("name", name);

            Log.i("ABPlugin","Contact found! " + name);
            String url = null; /* default */
            // When a photo exists getPhotoUri runs twice, each time with its own query;
            // Long.parseLong throws NumberFormatException for a non-numeric id, which propagates
            // to the caller's catch.
            if (getPhotoUri(Long.parseLong(contactId)) != null) {
                url = getPhotoUri(Long.parseLong(contactId)).toString();
            }
            // org.json removes the key when put is given null, so contacts without a photo have no
            // photo field at all.
            jo.put("photo", url);
            
            JSONArray phones = new JSONArray();
            
            // Numbers already emitted for this contact, used to drop the same number stored more
            // than once in different formats.
            List<String> keptNumbers = new ArrayList<String>();
            Cursor pCur = null;
            //für diesen kontakt die telefonnumern
            try {
                pCur = cr
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " =?",
                                new String[] { contactId }, null);

                while (pCur.moveToNext()) {
                    String phoneNumber = pCur
                            .getString(pCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Log.i("ABPlugin","phoneNumber found "+phoneNumber);
                    boolean found = false;
                    // PhoneNumberUtils.compare matches numbers loosely rather than by exact
                    // string, so formatting variants count as duplicates and only the first
                    // occurrence keeps its label.
                    for (String p : keptNumbers) {
                        if (PhoneNumberUtils.compare(phoneNumber, p)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int phoneType = pCur
                                .getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = pCur
                                .getString(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                        /*
                         * getTypeLabel devuelve la etiqueta localizada del tipo,
                         * o la personalizada si el tipo es TYPE_CUSTOM
                         */
                        String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone
                            .getTypeLabel(cordova.getActivity()
                                    .getResources(), phoneType, customLabel);
                          Log.i("ABPlugin","Adding phone number: "+phoneNumber+" ("+phoneLabel+")");
                          JSONObject p  = new JSONObject().put("label", phoneLabel).put("phone", phoneNumber);
                          phones.put(p);
                        keptNumbers.add(phoneNumber);
                    }
                }
            } finally {
                // The finally releases the phone cursor even if a read throws; the exception then
                // propagates to the caller.
                if (pCur != null) {
                    pCur.close();
                }
            }
            jo.put("phones", phones);
        } catch (JSONException ex) {
            Logger.getLogger(ABPlugin.class.getName()).log(Level.SEVERE, null, ex);
            // On a JSON failure the partial object is replaced by an empty one, and the caller's
            // cursor is closed here as well.
            cur.close();
            jo = new JSONObject();
        }
        return jo;
    }

    /**
     * Looks up a photo data row for the contact and, if its PHOTO_ID column is non-null, returns
     * the Contacts CONTENT_URI with the id and the photo directory appended. Returns null when
     * there is no photo row, when the cursor is null or when any exception is thrown.
     */
    private Uri getPhotoUri(long contactId) {
        Cursor cursor = null;
        try {
            // The id is concatenated into the selection rather than bound; as a long it
            // contributes only digits and a possible sign.
            cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID
                        + "="
                        + contactId
                        + " AND "
                        + ContactsContract.Data.MIMETYPE
                        + "='"
                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                        + "'", null, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                // Data rows expose the aggregate contact's PHOTO_ID column, so the value is read
                // from the first photo row.
                String photo_id =
                        cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

                if (photo_id != null) {
                    Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                }

                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the query returned a cursor with no rows.
        return null;
    }

    private String getPhoneNumber() {
        TelephonyManager manager = (TelephonyManager) cordova.getActivity().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = manager.getLine1Number();
        // getLine1Number can return null when the number is not available; it is turned into an
        // empty string so callers never see null.
        if (phoneNumber == null)
            phoneNumber = "";
        return phoneNumber;
    }

}
