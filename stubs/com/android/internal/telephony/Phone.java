// Stand-in for the phone process's Phone (a device's radio): it keeps the preferred network type.
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Message;

public class Phone
{
    private static final int NETWORK_MODE_WCDMA_PREF = 0;
    private static final int NETWORK_MODE_GLOBAL = 7;

    private int preferredNetworkType = NETWORK_MODE_WCDMA_PREF;

    public void getPreferredNetworkType(Message response)
    {
        AsyncResult.forMessage(response, new int[] {preferredNetworkType}, null);
        response.sendToTarget();
    }

    public void setPreferredNetworkType(int networkType, Message response)
    {
        Throwable exception = null;
        if (networkType < NETWORK_MODE_WCDMA_PREF || networkType > NETWORK_MODE_GLOBAL)
        {
            exception = new IllegalArgumentException("Unknown network type: " + networkType);
        }
        else
        {
            preferredNetworkType = networkType;
        }
        AsyncResult.forMessage(response, null, exception);
        response.sendToTarget();
    }
}
