/*
 * Handles broadcasts that switch or query the preferred network type, set the allowed location
 * providers or set the background-data flag, and reports results and log lines back as broadcasts.
 * On the first broadcast that has an action, createPhone fetches the shared phone object by
 * reflection, looks up its two preferred-network-type methods and builds a Handler; these statics
 * are reused by later broadcasts. Network-type calls are asynchronous: onReceive passes a Message
 * from the handler, and the answer arrives later in handleMessage, which broadcasts NT_CHECKED or
 * NT_SWITCHED. Logging is sent as LOG broadcasts rather than written locally.
 */
package com.bravalia.juicedefender.system;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Receiver extends BroadcastReceiver
{
    private static final String TAG = "JuiceDefender.SystemService";

    private static final int MESSAGE_GET_PREFERRED_NETWORK_TYPE = 0;
    private static final int MESSAGE_SET_PREFERRED_NETWORK_TYPE = 1;

    private static final String ACTION_SWITCH_NT = "com.bravalia.juicedefender.system.action.SWITCH_NT";
    private static final String EXTRA_NT_MODE = "mode";

    private static final String ACTION_SYSTEM_ERROR = "com.bravalia.juicedefender.system.action.ERROR";

    private static final String ACTION_NT_SWITCHED = "com.bravalia.juicedefender.system.action.NT_SWITCHED";
    private static final String EXTRA_ERROR = "error";

    private static final String ACTION_LOG = "com.bravalia.juicedefender.system.action.LOG";
    private static final String EXTRA_PRIORITY = "priority";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_EXCEPTION = "exception";

    private static final String ACTION_CHECK_NT = "com.bravalia.juicedefender.system.action.CHECK_NT";
    private static final String ACTION_NT_CHECKED = "com.bravalia.juicedefender.system.action.NT_CHECKED";

    private static final String ACTION_TOGGLE_GPS = "com.bravalia.juicedefender.system.action.TOGGLE_GPS";
    private static final String EXTRA_LOCATION_PROVIDERS = "providers";

    private static final String ACTION_TOGGLE_BACKGROUND_DATA = "com.bravalia.juicedefender.system.action.TOGGLE_BACKGROUND_DATA";
    private static final String EXTRA_BACKGROUND_DATA_ENABLED = "enabled";

    /**
     * Counts consecutive failed network-type switches and is reset to 0 on success; it is sent as
     * the error extra of NT_SWITCHED, so two failures and then a success give 1, 2, 0.
     */
    static int ntSwitchError = 0;

    /**
     * Stays null until createPhone finds the phone object, and onReceive retries createPhone on
     * every broadcast while it is null.
     */
    private static Object phone = null;
    private static Method getPreferredNetworkType;
    private static Method setPreferredNetworkType;
    private static Handler handler;

    /**
     * The Throwable travels as a Serializable extra of the LOG broadcast.
     */
    private void logException(Context ctx, int priority, String message, Throwable t)
    {
        ctx.sendBroadcast(new Intent(ACTION_LOG)
        		.putExtra(EXTRA_PRIORITY, priority)
        		.putExtra(EXTRA_MESSAGE, message)
        		.putExtra(EXTRA_EXCEPTION, t));
    }

    private void log(Context ctx, int priority, String message)
    {
        ctx.sendBroadcast(new Intent(ACTION_LOG)
        		.putExtra(EXTRA_PRIORITY, priority)
        		.putExtra(EXTRA_MESSAGE, message));
    }

    private void createPhone(final Context ctx)
    {
        log(ctx, Log.INFO, "System service started");
        try
        {
	        // Classes are loaded through the phone package's context, so PhoneFactory and Phone
	        // are resolved by that package's class loader.
	        Context phoneContext = ctx.createPackageContext("com.android.phone", Context.CONTEXT_IGNORE_SECURITY);
	        ClassLoader classLoader = phoneContext.getClassLoader();

	        Class<?> cls = classLoader.loadClass("com.android.internal.telephony.PhoneFactory");
	        // sProxyPhone is read as a static field with a null target; setAccessible lets it be
	        // read even when it is not public.
	        Field field = cls.getDeclaredField("sProxyPhone");
	        field.setAccessible(true);

	        phone =  field.get(null);
	        // Ask the phone factory to create the default phone, up to three attempts
	        int retries = 3;
	        // Makes at most three makeDefaultPhone calls, each followed by a one-second sleep, so
	        // this loop can hold the receiver for about three seconds; if the phone is still null
	        // afterwards, the error branch below runs.
	        while(phone == null && retries > 0)
	        {
	            Method makeDefaultPhone = cls.getMethod("makeDefaultPhone", Context.class);
	            makeDefaultPhone.invoke(null, phoneContext);
	            retries--;
	            try
	            {
	                // An interrupt only cuts the wait short; the loop carries on.
	                Thread.sleep(1000);
	            }
	            catch (InterruptedException e)
	            {
	            }
	            phone =  field.get(null);
	        }

	        if (phone != null)
	        {

	            Class<?> phoneCls = classLoader.loadClass("com.android.internal.telephony.Phone");
	            getPreferredNetworkType = phoneCls.getMethod("getPreferredNetworkType", Message.class);
	            setPreferredNetworkType = phoneCls.getMethod("setPreferredNetworkType", int.class, Message.class);

	            // A Handler built without a Looper binds to the calling thread's Looper, so
	            // replies are handled on the thread that ran onReceive.
	            handler = new Handler()
	            {
	                @Override
	                public synchronized void handleMessage(Message msg)
	                {
	                    if (msg.what == MESSAGE_GET_PREFERRED_NETWORK_TYPE)
	                    {
	                        AsyncResult ar = (AsyncResult) msg.obj;
	                        // On success the result is an int array whose first element is the
	                        // current preferred type.
	                        if (ar.exception == null && ar.result != null)
	                        {
		                        int[] result = (int[]) ar.result;
		                        int networkType = result[0];
		                        log(ctx, Log.VERBOSE, "Current band: " + networkType);
		                        ctx.sendBroadcast(new Intent(ACTION_NT_CHECKED).putExtra(EXTRA_NT_MODE, networkType));
	                        }
	                        else
	                        {
	                            log(ctx, Log.ERROR, "Error checking 2G/3G mode!");
	                        }
	                    }
	                    else if (msg.what == MESSAGE_SET_PREFERRED_NETWORK_TYPE)
	                    {
	                        AsyncResult ar = (AsyncResult) msg.obj;
	                        if (ar.exception != null)
	                        {
	                            logException(ctx, Log.ERROR, "Error toggling 2G/3G!", ar.exception);
	                            ntSwitchError ++;
	                        }
	                        else
	                        {
	                            ntSwitchError = 0;
	                        }

                            // Sent after both success and failure; an error extra of 0 means the
                            // last switch worked.
                            ctx.sendBroadcast(new Intent(ACTION_NT_SWITCHED).putExtra(EXTRA_ERROR, ntSwitchError));
	                    }
	                }
	            };

	            log(ctx, Log.INFO, "System service started correctly");
	        }
	        else
	        {
	            log(ctx, Log.ERROR, "Couldn't get phone instance!");
                // phone is still null here, so the next broadcast tries createPhone again.
                ctx.sendBroadcast(new Intent(ACTION_SYSTEM_ERROR));
	        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any loading or reflection failure is logged and reported with SYSTEM_ERROR.
            logException(ctx, Log.ERROR, "Exception!", e);

            ctx.sendBroadcast(new Intent(ACTION_SYSTEM_ERROR));
        }
    }

    @Override
    public void onReceive(Context context, Intent i)
    {
        if (i == null)
        {
            return;
        }

        var action = i.getAction();
        if (action == null)
        {
            return;
        }

        if (phone == null)
        {
            createPhone(context);
        }

        // Initialization failed, so the broadcast is dropped.
        if (phone == null)
        {
            return;
        }

	    try
	    {
	        if (ACTION_SWITCH_NT.equals(action))
	        {
	            // Defaults to 7 when the extra is missing; the value is passed to
	            // setPreferredNetworkType unchanged.
	            var mode = i.getIntExtra(EXTRA_NT_MODE, 7);
	            log(context, Log.VERBOSE, "Band switch: " + mode);

	            try
	            {
	                // The result arrives later in handleMessage; if the invocation itself throws,
	                // the error is only printed and no NT_SWITCHED is sent.
	                setPreferredNetworkType.invoke(phone, mode, handler.obtainMessage(MESSAGE_SET_PREFERRED_NETWORK_TYPE));
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
	        }
	        else if (ACTION_CHECK_NT.equals(action))
	        {
	            // The answer comes back through handleMessage; a failed invocation falls to the
	            // outer catch.
	            getPreferredNetworkType.invoke(phone, handler.obtainMessage(MESSAGE_GET_PREFERRED_NETWORK_TYPE));
	        }
	        else if (ACTION_TOGGLE_GPS.equals(action))
	        {
	            // The providers string is written as it is; putString returns whether the write
	            // succeeded.
	            var providers = i.getStringExtra(EXTRA_LOCATION_PROVIDERS);
	            ContentResolver resolver = context.getContentResolver();
	            boolean res = Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, providers);
	            if (res)
	            {
	                log(context, Log.INFO, "GPS toggled");
	            }
	            else
	            {
	                log(context, Log.ERROR, "Error toggling GPS!");
	            }
	        }
	        else if (ACTION_TOGGLE_BACKGROUND_DATA.equals(action))
	        {
	            // Defaults to 1 when the extra is missing.
	            var enable = i.getIntExtra(EXTRA_BACKGROUND_DATA_ENABLED, 1);
	            ContentResolver resolver = context.getContentResolver();
	            boolean res = Settings.Secure.putInt(resolver, Settings.Secure.BACKGROUND_DATA, enable);
	            if (res)
	            {
	                // Announced only after a successful write, so listeners learn of the new
	                // setting.
	                context.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
	                log(context, Log.INFO, "Background data toggled");
	            }
	            else
	            {
	                log(context, Log.ERROR, "Error toggling background data!");
	            }

	        }
	    }
	    catch (Exception e)
	    {
	        // Errors here are printed and otherwise swallowed; the sender gets no broadcast back.
	        e.printStackTrace();
	    }
    }
}
