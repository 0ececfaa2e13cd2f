/*
 * Runs the two Cordova services, ABPlugin and CallLogPlugin, end to end under Robolectric. setUp
 * wires them from plugin.xml into a real PluginManager over a mocked web view. Each test first
 * fills the contacts and call-log providers through the insert helpers, then calls exec or message
 * and compares the exact JSON text that comes back. Results arrive through
 * webView.sendPluginResult, possibly from another thread, so exec waits for them with a Mockito
 * timeout and tells calls apart by callback id. The expected strings depend on the key order the
 * plugins write.
 */
package com.brabenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.TelephonyManager;
import android.util.Xml;

import device.DeviceProvider;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

/**
 * Hosts both plugins as a Cordova app does: plugin.xml's features go through Cordova's own
 * ConfigXmlParser into its PluginManager, and each call goes through PluginManager.exec. The
 * phone's contacts and call log are stubs/'s DeviceProvider, filled by each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Each of these opens a contact object but leaves out the closing brace, so a test can append
     * "}" or further keys. contactId is the contact row id, written as a string.
     */
    private static final String ANA = "{\"contactId\":\"2\",\"name\":\"Ana\"";
    private static final String BEA = "{\"contactId\":\"1\",\"name\":\"Bea\"";
    private static final String BEA_PHONES = ",\"phones\":[{\"label\":\"Home\",\"phone\":\"622333444\"}]}";

    private Activity activity;
    private ContentResolver resolver;
    /**
     * A mock, so every result a plugin sends can be captured by verify instead of reaching a page.
     */
    private CordovaWebView webView;
    private PluginManager pluginManager;
    /**
     * Numbers the exec calls, so each one gets its own callback id (ABPlugin1, CallLogPlugin2,
     * ...) and a result is never matched to an earlier call.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // Each registration creates a separate provider instance with its own in-memory database.
        // setUp runs before every test, so each test starts with no contacts and no calls.
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        webView = mock(CordovaWebView.class);
        // Plugins that read preferences get the ones declared in plugin.xml.
        when(webView.getPreferences()).thenReturn(parser.getPreferences());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
        // The parser's plugin entries map each service name to its plugin class, which is how exec
        // finds ABPlugin and CallLogPlugin.
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    /** Calls service.action as cordova.exec does, and waits for the first result sent back. */
    private PluginResult exec(String service, String action, String rawArgs) {
        String callbackId = service + (++calls);
        pluginManager.exec(service, action, callbackId, rawArgs);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // Waits up to 10 seconds for a result carrying this callback id. The captor only records
        // invocations that match eq(callbackId), so results belonging to other calls are never
        // captured; if a plugin sends more than one, the first is returned.
        verify(webView, timeout(10000).atLeastOnce()).sendPluginResult(result.capture(), eq(callbackId));
        return result.getAllValues().get(0);
    }

    /**
     * For the actions tested here, the message is the JSON text the plugin returned.
     */
    private String message(String service, String action, String rawArgs) {
        return exec(service, action, rawArgs).getMessage();
    }

    /**
     * The _id is given explicitly, so the contactId values in the expected JSON are fixed and do
     * not depend on insert order.
     */
    private void contact(long id, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts._ID, id);
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Phone.NUMBER, TYPE and LABEL are the data1, data2 and data3 columns. For a photo row, number
     * and label are null and type is 0.
     */
    private void data(long contactId, String mimetype, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.LABEL, label);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Bea with a home phone; Ana with a photo, one number in two spellings and a custom-labelled one; Carlos without phone. */
    private void phonebook() {
        contact(1, "Bea");
        data(1, Phone.CONTENT_ITEM_TYPE, "622333444", Phone.TYPE_HOME, null);
        contact(2, "Ana");
        // This row gives the provider a photo_id for contact 2. It is not a phone row, so it must
        // not appear among the phones.
        data(2, Photo.CONTENT_ITEM_TYPE, null, 0, null);
        data(2, Phone.CONTENT_ITEM_TYPE, "600 11 22 33", Phone.TYPE_MOBILE, null);
        // This is the same number as the previous row, only without spaces, so tests can check how
        // duplicates are handled.
        data(2, Phone.CONTENT_ITEM_TYPE, "600112233", Phone.TYPE_MOBILE, null);
        data(2, Phone.CONTENT_ITEM_TYPE, "911222333", Phone.TYPE_CUSTOM, "Oficina");
        // Has no data rows, so has_phone_number is false and the phone lists must leave this
        // contact out.
        contact(3, "Carlos");
    }

    /**
     * Returns the new row id, taken from the inserted URI. Tests pass that id to callEntry to
     * build the expected "id" field. Label, duration and name are always the same.
     */
    private long call(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "Mobile");
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 30);
        values.put(CallLog.Calls.CACHED_NAME, "Ana");
        return Long.parseLong(resolver.insert(CallLog.Calls.CONTENT_URI, values).getLastPathSegment());
    }

    private String callEntry(String number, String callType, long date, long id) {
        // Every value is written as a JSON string, even date, duration and id, and in the exact
        // key order the plugin uses.
        return "{\"phone\":\"" + number + "\",\"label\":\"Mobile\",\"callType\":\"" + callType + "\",\"callDate\":\"" + date
                + "\",\"duration\":\"30\",\"name\":\"Ana\",\"id\":\"" + id + "\"}";
    }

    @Test
    public void unknownActionIsInvalidOnBothServices() {
        // getStatus returns an int, so the expected Status is compared by its ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("ABPlugin", "noSuchAction", "[]").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("CallLogPlugin", "noSuchAction", "[]").getStatus());
    }

    @Test
    public void getPhoneNumberGivesLineOneOrEmpty() {
        TelephonyManager telephony = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("600111222");
        assertEquals("{\"number\":\"600111222\"}", message("ABPlugin", "getPhoneNumber", "[]"));
        // A null line number must come back as an empty string, not as a missing key or null.
        shadowOf(telephony).setLine1Number(null);
        assertEquals("{\"number\":\"\"}", message("ABPlugin", "getPhoneNumber", "[]"));
    }

    @Test
    public void getAllContactsWithPhoneListsEachNameWithPhoneOnceInSortOrder() {
        phonebook();
        // A second contact with the same name and its own phone. The expected list still names it
        // only once, under contactId 2, and sorts it before contact 1 by name even though contact
        // 1 has the lower id.
        contact(4, "Ana");
        data(4, Phone.CONTENT_ITEM_TYPE, "655000111", Phone.TYPE_WORK, null);
        assertEquals("[" + ANA + "}," + BEA + "}]", message("ABPlugin", "getAllContactsWithPhone", "[]"));
    }

    @Test
    public void getAllContactsWithPhoneToExportGroupsLabelledPhonesByName() {
        phonebook();
        // The export keeps both spellings of the mobile number. A TYPE_MOBILE row is labelled
        // "Mobile", and the TYPE_CUSTOM row shows its own label text.
        assertEquals("[" + ANA + ",\"phones\":[{\"label\":\"Mobile\",\"phone\":\"600 11 22 33\"},"
                + "{\"label\":\"Mobile\",\"phone\":\"600112233\"},{\"label\":\"Oficina\",\"phone\":\"911222333\"}]},"
                + BEA + BEA_PHONES + "]", message("ABPlugin", "getAllContactsWithPhoneToExport", "[]"));
    }

    @Test
    public void getContactByIdGivesPhotoAndDistinctPhonesOrEmpty() {
        phonebook();
        // Unlike the export, this keeps only the first spelling of the repeated number and adds
        // the photo URI. The slashes appear as \/ because Android's org.json escapes them.
        assertEquals(ANA + ",\"photo\":\"content:\\/\\/com.android.contacts\\/contacts\\/2\\/photo\",\"phones\":["
                + "{\"label\":\"Mobile\",\"phone\":\"600 11 22 33\"},{\"label\":\"Oficina\",\"phone\":\"911222333\"}]}",
                message("ABPlugin", "getContactById", "[\"2\"]"));
        assertEquals(BEA + BEA_PHONES, message("ABPlugin", "getContactById", "[\"1\"]"));
        // An id that matches no contact gives an empty object, and so does a non-numeric id,
        // instead of an error.
        assertEquals("{}", message("ABPlugin", "getContactById", "[\"99\"]"));
        assertEquals("{}", message("ABPlugin", "getContactById", "[\"abc\"]"));
    }

    @Test
    public void getContactByPhoneGivesTheMatchingContactOrNone() {
        phonebook();
        assertEquals("[" + BEA + BEA_PHONES + "]", message("ABPlugin", "getContactByPhone", "[\"622333444\"]"));
        // The spaced spelling still finds the contact, because the lookup compares numbers with
        // PHONE_NUMBERS_EQUAL.
        assertEquals("[" + BEA + BEA_PHONES + "]", message("ABPlugin", "getContactByPhone", "[\"622 333 444\"]"));
        assertEquals("[]", message("ABPlugin", "getContactByPhone", "[\"699999999\"]"));
    }

    @Test
    public void getCallLogGivesLastMonthNewestFirstOncePerNumberUpToOneHundred() throws Exception {
        long now = System.currentTimeMillis(), hour = 3600000L;
        long in = call("600111222", CallLog.Calls.INCOMING_TYPE, now - hour);
        call("600111222", CallLog.Calls.OUTGOING_TYPE, now - 2 * hour);
        long out = call("622333444", CallLog.Calls.OUTGOING_TYPE, now - 3 * hour);
        long missed = call("633444555", CallLog.Calls.MISSED_TYPE, now - 4 * hour);
        long voicemail = call("644555666", CallLog.Calls.VOICEMAIL_TYPE, now - 5 * hour);
        // This call, the empty and the null numbers, the older second call to 600111222 and the
        // 40-day-old call are all absent from the expected result.
        call("34910000000", CallLog.Calls.INCOMING_TYPE, now - 6 * hour);
        call("", CallLog.Calls.INCOMING_TYPE, now - 7 * hour);
        call(null, CallLog.Calls.INCOMING_TYPE, now - 7 * hour);
        // Forty days old, so it falls outside the last-month window.
        call("655666777", CallLog.Calls.INCOMING_TYPE, now - 40 * 24 * hour);
        // Entries are newest first. The voicemail call gets an empty callType, because it matches
        // none of the three named types.
        assertEquals("[" + callEntry("600111222", "INCOMING", now - hour, in) + ","
                + callEntry("622333444", "OUTGOING", now - 3 * hour, out) + ","
                + callEntry("633444555", "MISSED", now - 4 * hour, missed) + ","
                + callEntry("644555666", "", now - 5 * hour, voicemail) + "]", message("CallLogPlugin", "getCallLog", "[]"));
        for (int i = 0; i < 100; i++) {
            // Adds 100 distinct numbers, each older than the first batch, with dates one
            // millisecond apart. With the 4 entries already kept that makes 104 candidates, so the
            // result must be cut to 100.
            call("700000" + i, CallLog.Calls.INCOMING_TYPE, now - 8 * hour - i);
        }
        assertEquals(100, new JSONArray(message("CallLogPlugin", "getCallLog", "[]")).length());
    }

    @Test
    public void emptyPhoneGivesEmptyLists() {
        assertEquals("[]", message("ABPlugin", "getAllContactsWithPhone", "[]"));
        assertEquals("[]", message("ABPlugin", "getAllContactsWithPhoneToExport", "[]"));
        assertEquals("[]", message("CallLogPlugin", "getCallLog", "[]"));
    }

    @Test
    public void deniedPermissionsAnswerErrorOnEveryJob() {
        // Replaces both providers with a mock whose every query throws SecurityException, the same
        // exception a missing permission raises.
        ContentProvider denied = mock(ContentProvider.class);
        when(denied.query(any(), any(), any(), any(), any())).thenThrow(new SecurityException("Permission Denial"));
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, denied);
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, denied);
        // Denies READ_PHONE_STATE, so getPhoneNumber also fails.
        shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        int error = PluginResult.Status.ERROR.ordinal();
        assertEquals(error, exec("ABPlugin", "getPhoneNumber", "[]").getStatus());
        assertEquals(error, exec("ABPlugin", "getAllContactsWithPhone", "[]").getStatus());
        assertEquals(error, exec("ABPlugin", "getAllContactsWithPhoneToExport", "[]").getStatus());
        assertEquals(error, exec("ABPlugin", "getContactById", "[\"1\"]").getStatus());
        assertEquals(error, exec("ABPlugin", "getContactByPhone", "[\"622333444\"]").getStatus());
        // For the call log, the check covers the exact error message JSON as well as the failure.
        assertEquals("{\"error\":\"Imposible acceder al registro de llamdas\"}", message("CallLogPlugin", "getCallLog", "[]"));
    }
}
