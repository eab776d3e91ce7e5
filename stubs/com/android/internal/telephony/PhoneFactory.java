// Stand-in for the phone process's PhoneFactory (a device's): it makes the one phone.
package com.android.internal.telephony;

import android.content.Context;

public class PhoneFactory
{
    static Phone sProxyPhone = null;

    public static void makeDefaultPhone(Context context)
    {
        sProxyPhone = new Phone();
    }
}
