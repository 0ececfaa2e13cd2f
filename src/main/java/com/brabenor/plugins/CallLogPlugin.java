/*
 * Serves the getCallLog action by reading the device call log on the Cordova thread pool and
 * returning, newest first, one entry per distinct number called or received during the past month.
 * Each entry holds phone, label, callType (INCOMING, OUTGOING, MISSED or empty), callDate,
 * duration, name and id, all read as strings from the provider. At most 100 numbers are returned,
 * and blank numbers and numbers with the fixed suffix are dropped. Any failure while reading
 * answers with the shared error object.
 */
package com.brabenor.plugins;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogPlugin extends CordovaPlugin {

    public static final String ACTION_GET_CALL_LOG = "getCallLog";

    private ContentResolver getContentResolver() {
        return this.cordova.getActivity().getContentResolver();
    }

    private boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays false unless the action matches and the job is queued, so any other action is
        // reported as not handled.
        boolean ret = false;
        // Created before the try so that both the runnable and the outer catch can send it.
        final JSONObject error = new JSONObject().put("error", "Imposible acceder al registro de llamdas");
        try {
            final ContentResolver cr = getContentResolver();
            if (ACTION_GET_CALL_LOG.equals(action)) {
                this.cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // The positional comments give the index each field is read from below;
                        // reordering this array requires changing those getString calls.
                        String[] projection = { CallLog.Calls.NUMBER, // 0
                                CallLog.Calls.CACHED_NUMBER_LABEL, // 1
                                CallLog.Calls.TYPE, // 2
                                CallLog.Calls.DATE, // 3
                                CallLog.Calls.DURATION, //4
                                CallLog.Calls.CACHED_NAME, // 5
                                CallLog.Calls._ID // 6
                        };
                        Cursor cur = null;
                        try {
                            Calendar cal = Calendar.getInstance();
                            Date now = cal.getTime();
                            // Calendar.add clamps the day to the shorter month, e.g. on 31 March
                            // it yields the last day of February.
                            cal.add(Calendar.MONTH, -1); // a month ago
                            Date amonth = cal.getTime();
                            // Both bounds are exclusive and passed as millisecond strings; DESC
                            // ordering puts the newest call first, so the deduplication below
                            // keeps each number's latest call.
                            cur = cr.query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.DATE + ">? AND " + CallLog.Calls.DATE + "<?", new String[] {
                                    String.valueOf(amonth.getTime()),
                                    String.valueOf(now.getTime()) }, CallLog.Calls.DATE + " DESC");
                            
                            if (cur.getCount() != 0) {
                                Log.i("CallLogPlugin", cur.getCount() + " calls retrieved");
                                JSONArray callLog = new JSONArray();
                                String phone, label, callType, callDate, duration, name, id;
                                Set<String> calls = new HashSet<String>();
                                while (cur.moveToNext()) {
                                    phone = cur.getString(0);
                                    // The check runs before the skip test, so once 100 distinct
                                    // numbers are kept the next row of any kind ends the loop; the
                                    // result never exceeds 100 entries.
                                    if (calls.size() >= 100) {
                                        break;
                                    }
                                    // Numbers ending in "910000000", repeated numbers and empty
                                    // or null numbers are skipped.
                                    if (phone == null || phone.endsWith("910000000") || calls.contains(phone) || phone.equals("")) {
                                        continue;
                                    }
                                    // The number is recorded before the entry is built, so it
                                    // counts toward the 100 even if building the entry fails.
                                    calls.add(phone);
                                    label = cur.getString(1);
                                    callType = cur.getString(2);
                                    callDate = cur.getString(3);
                                    duration = cur.getString(4);
                                    name = cur.getString(5);
                                    id = cur.getString(6);
                                    String dir = "";
                                    
                                    // TYPE is stored as an integer string; a null value makes
                                    // parseInt throw, which sends the error for the whole log.
                                    int dircode = Integer.parseInt(callType);
                                    // Call types other than incoming, outgoing and missed leave
                                    // dir as "".
                                    switch (dircode) {
                                        case CallLog.Calls.INCOMING_TYPE:
                                            dir = "INCOMING";
                                            break;
                                        case CallLog.Calls.OUTGOING_TYPE:
                                            dir = "OUTGOING";
                                            break;
                                        case CallLog.Calls.MISSED_TYPE:
                                            dir = "MISSED";
                                            break;
                                    }
                                    try {
                                        // A null label or name removes that key from the object
                                        // instead of storing null.
                                        JSONObject p = new JSONObject().put("phone", phone).put("label", label).put("callType", dir).put("callDate", callDate).put("duration",
                                                duration).put("name", name).put("id", id);
                                        callLog.put(p);
                                    } catch (JSONException ex) {
                                        // A failed put skips this call, but its number stays in
                                        // calls, so later calls to that number are not tried.
                                        Logger.getLogger(CallLogPlugin.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    
                                    System.out.println("Called:" + phone + "Type:" + dir + "(" + callType + ")");
                                }
                                Log.i("CallLogPlugin ", callLog.length() + " llamadas en el telefono");
                                callbackContext.success(callLog);
                            } else {
                                Log.i("CallLogPlugin ", " No tenemos registro de llamadas en el telefono");
                                callbackContext.success(new JSONArray());
                            }
                        } catch (Exception e) {
                            Logger.getLogger(CallLogPlugin.class.getName()).log(Level.SEVERE, null, e);
                            callbackContext.error(error);
                        } finally {
                            if (cur != null) {
                                try {
                                    cur.close();
                                } catch (NullPointerException e) {
                                    // ignored
                                }
                            }
                        }
                        // Reached after a result was already sent; Cordova ignores a
                        // second result on a finished callback unless keepCallback is set.
                        callbackContext.success();
                    }
                });
                // execute returns as soon as the job is queued; the outcome reaches JavaScript
                // later through the callback.
                ret = true;
            }
        } catch (Exception e) {
            // Reached if getting the resolver or queuing the job throws; the error is sent and
            // execute returns false.
            Logger.getLogger(CallLogPlugin.class.getName()).log(Level.SEVERE, null, e);
            callbackContext.error(error);
            ret = false;
        }
        return ret;
    }

}
