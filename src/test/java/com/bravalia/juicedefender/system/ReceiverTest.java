/*
 * Tests Receiver by sending its actions through SendBroadcast.send, then checking the broadcasts
 * sent in reply and the secure settings written. Before each test, setUp clears Receiver's static
 * phone field and switch-error count and installs a com.android.phone package, so every test
 * starts from the same state.
 */
package com.bravalia.juicedefender.system;

import static com.bravalia.juicedefender.system.SendBroadcast.ACTION_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Reflection reaches the private static phone field; the first null passed to set is the
        // instance, which a static field ignores. Static values can outlast a test in the same
        // class loader, so this and the count reset keep one test's state out of the next.
        Field phone = Receiver.class.getDeclaredField("phone");
        phone.setAccessible(true);
        phone.set(null, null);
        Receiver.ntSwitchError = 0;
        // Done before every test because withoutThePhoneItReportsAnErrorAndDoesNothing deletes
        // this package.
        SendBroadcast.installPhone(app);
    }

    /**
     * Returns the last intent with the given action, or null if there is none. Callers use the
     * result directly, so a missing reply fails as a NullPointerException.
     */
    private Intent last(List<Intent> sent, String action)
    {
        Intent found = null;
        for (Intent intent : sent)
        {
            if (action.equals(intent.getAction()))
            {
                found = intent;
            }
        }
        return found;
    }

    private int switchTo(int mode)
    {
        // The error extra defaults to -1, so a reply without one is not mistaken for success (0).
        return last(SendBroadcast.send(app, new Intent(ACTION_PREFIX + "SWITCH_NT").putExtra("mode", mode)), ACTION_PREFIX + "NT_SWITCHED").getIntExtra("error", -1);
    }

    @Test
    public void switchThenCheckGivesTheNewMode()
    {
        assertEquals(0, switchTo(2));
        Intent checked = last(SendBroadcast.send(app, new Intent(ACTION_PREFIX + "CHECK_NT")), ACTION_PREFIX + "NT_CHECKED");
        assertEquals(2, checked.getIntExtra("mode", -1));
    }

    @Test
    public void refusedSwitchesCountUpUntilOneSucceeds()
    {
        // Mode 8 is above and -1 below the stub Phone's accepted range of 0 to 7, so both are
        // refused; the count goes 1, 2, then the valid mode 1 reports 0.
        assertEquals(1, switchTo(8));
        assertEquals(2, switchTo(-1));
        assertEquals(0, switchTo(1));
    }

    @Test
    public void toggleGpsWritesTheProviders()
    {
        List<Intent> sent = SendBroadcast.send(app, new Intent(ACTION_PREFIX + "TOGGLE_GPS").putExtra("providers", "gps,network"));
        assertEquals("gps,network", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        assertEquals("GPS toggled", last(sent, ACTION_PREFIX + "LOG").getStringExtra("message"));
    }

    @Test
    public void toggleBackgroundDataWritesTheSettingAndAnnouncesIt()
    {
        List<Intent> sent = SendBroadcast.send(app, new Intent(ACTION_PREFIX + "TOGGLE_BACKGROUND_DATA").putExtra("enabled", 0));
        // With default 1, an unwritten setting reads as 1 and fails the check for 0.
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.BACKGROUND_DATA, 1));
        assertNotNull(last(sent, ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
    }

    @Test
    public void withoutThePhoneItReportsAnErrorAndDoesNothing()
    {
        shadowOf(app.getPackageManager()).deletePackage("com.android.phone");
        // Read before the broadcast so the last assertion shows the providers setting was left
        // unchanged.
        String providers = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        List<Intent> sent = SendBroadcast.send(app, new Intent(ACTION_PREFIX + "TOGGLE_GPS").putExtra("providers", "network"));
        assertNotNull(last(sent, ACTION_PREFIX + "ERROR"));
        assertEquals("Exception!", last(sent, ACTION_PREFIX + "LOG").getStringExtra("message"));
        assertEquals(providers, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }
}
