package com.brabenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Hosts both plugins as a Cordova app does: plugin.xml's features go through Cordova's own
 * ConfigXmlParser into its PluginManager, and each call goes through PluginManager.exec.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private CordovaWebView webView;
    private PluginManager pluginManager;
    private int calls;

    @Before
    public void setUp() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        webView = mock(CordovaWebView.class);
        when(webView.getPreferences()).thenReturn(parser.getPreferences());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    /** Calls service.action as cordova.exec does, and waits for the first result sent back. */
    private PluginResult exec(String service, String action, String rawArgs) {
        String callbackId = service + (++calls);
        pluginManager.exec(service, action, callbackId, rawArgs);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, timeout(10000).atLeastOnce()).sendPluginResult(result.capture(), eq(callbackId));
        return result.getAllValues().get(0);
    }

    @Test
    public void unknownActionIsInvalidOnBothServices() {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("ABPlugin", "noSuchAction", "[]").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("CallLogPlugin", "noSuchAction", "[]").getStatus());
    }
}
