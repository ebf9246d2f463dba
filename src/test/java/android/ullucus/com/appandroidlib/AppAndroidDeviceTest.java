/*
 * Tests AppAndroidDevice's identifiers under Robolectric. The Android ID reads empty until the
 * player activity is running, so the first test starts it from the launcher intent before reading
 * the ID and its salted hash. The MAC tests check the format of every address, that the salted
 * hash is the HmacMD5 of the MAC string in lowercase hex, and the fallback when interfaces cannot
 * be listed.
 */
package android.ullucus.com.appandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.NetworkInterface;
import java.net.SocketException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Surefire gives each test class a JVM of its own, so no player activity has run before this class.
@RunWith(RobolectricTestRunner.class)
public class AppAndroidDeviceTest {

    @Test
    public void identifiersNeedTheStartedPlayerActivity() {
        // Read before any setup: with no player activity yet, the ID is empty.
        assertEquals("", AppAndroidDevice.GetAndroidID());

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the player through create, start and resume, after which
        // UnityPlayer.currentActivity points at it.
        Activity player = Robolectric.buildActivity(AppSpUnityPlayerActivity.class, launch).setup().get();
        assertSame(player, UnityPlayer.currentActivity);
        // Confirms that the manifest's launcher entry is the player activity.
        assertEquals(AppSpUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());

        // Set after startup and seen by the next read, so the ID is read on each call rather than
        // kept from startup; the result gets an ANDROID: prefix.
        Settings.Secure.putString(player.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("ANDROID:9774d56d682e549c", AppAndroidDevice.GetAndroidID());
        assertEquals("b5f91a9e02677607c6e4add0411783aa", AppAndroidDevice.GetHashAndroidId("salt"));
        // Lowercase hyphenated form, and each call makes a new one, so two calls differ.
        assertTrue(AppAndroidDevice.GetUUID().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(AppAndroidDevice.GetUUID(), AppAndroidDevice.GetUUID());
    }

    @Test
    public void macStringAndItsHashAgree() throws Exception {
        for (String address : AppAndroidDevice.GetMacAddress().values()) {
            // Each address is null or upper-case hex octets joined by colons.
            assertTrue(address == null || address.matches("[0-9A-F]{2}(:[0-9A-F]{2})*"));
        }
        String mac = AppAndroidDevice.GetMacAddressStringOS6();
        // MAC: followed by one such address or by nothing.
        assertTrue(mac.matches("MAC:([0-9A-F]{2}(:[0-9A-F]{2})*)?"));

        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec("salt".getBytes(), "HmacMD5"));
        StringBuilder expected = new StringBuilder();
        // The expected value is built here independently: HmacMD5 keyed by the salt's bytes over
        // the whole MAC string, two lowercase hex digits per byte.
        for (byte b : hmac.doFinal(mac.getBytes())) expected.append(String.format("%02x", b));
        assertEquals(expected.toString(), AppAndroidDevice.GetHashMacAddress("salt"));
    }

    @Test
    public void macStringIsTheBarePrefixWhenInterfacesCannotBeListed() {
        // mockStatic makes getNetworkInterfaces throw only inside this try; closing the resource
        // undoes it.
        try (MockedStatic<NetworkInterface> none = Mockito.mockStatic(NetworkInterface.class)) {
            none.when(NetworkInterface::getNetworkInterfaces).thenThrow(new SocketException("No network interfaces configured"));
            assertNull(AppAndroidDevice.GetMacAddress());
            assertEquals("MAC:", AppAndroidDevice.GetMacAddressStringOS6());
        }
    }
}
