/*
 * Gives ReceiverTest its helpers and also runs as a command-line broadcaster. installPhone
 * registers a com.android.phone package with the shadow package manager. send broadcasts one
 * intent, drains the main looper and returns only the broadcasts recorded after it. The send test
 * builds intents from the "actions" and "extra." system properties and prints every reply.
 */
package com.bravalia.juicedefender.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendBroadcast
{
    static final String ACTION_PREFIX = "com.bravalia.juicedefender.system.action.";
    private static final String EXTRA_PREFIX = "extra.";

    static void installPhone(Application app)
    {
        PackageInfo phonePackage = new PackageInfo();
        phonePackage.packageName = "com.android.phone";
        shadowOf(app.getPackageManager()).installPackage(phonePackage);
    }

    static List<Intent> send(Application app, Intent intent)
    {
        // The sent intent is recorded at index size, so adding 1 skips it. Example: with 3 earlier
        // broadcasts, the request lands at index 3 and replies are taken from index 4.
        int first = shadowOf(app).getBroadcastIntents().size() + 1;
        app.sendBroadcast(intent);
        // Running queued work delivers the broadcast, so the replies are recorded before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.subList(first, sent.size());
    }

    @Test
    public void send()
    {
        Application app = RuntimeEnvironment.getApplication();
        installPhone(app);
        // With no "actions" property, split yields one empty string, giving a single intent whose
        // action is the bare prefix.
        for (String action : System.getProperty("actions", "").split(","))
        {
            Intent intent = new Intent(ACTION_PREFIX + action);
            for (String name : System.getProperties().stringPropertyNames())
            {
                if (name.startsWith(EXTRA_PREFIX))
                {
                    String value = System.getProperty(name);
                    String extra = name.substring(EXTRA_PREFIX.length());
                    // Whole numbers become int extras, so "extra.mode=2" puts int 2 under "mode".
                    // A value outside the int range makes parseInt throw NumberFormatException.
                    if (value.matches("-?\\d+"))
                    {
                        intent.putExtra(extra, Integer.parseInt(value));
                    }
                    else
                    {
                        intent.putExtra(extra, value);
                    }
                }
            }
            for (Intent answer : send(app, intent))
            {
                StringBuilder line = new StringBuilder(answer.getAction());
                if (answer.getExtras() != null)
                {
                    for (String name : answer.getExtras().keySet())
                    {
                        line.append(' ').append(name).append('=').append(answer.getExtras().get(name));
                    }
                }
                System.out.println(line);
            }
        }
    }
}
