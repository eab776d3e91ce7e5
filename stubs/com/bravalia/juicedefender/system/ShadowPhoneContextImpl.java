// Stand-in for the phone process's class loader: the phone package's context loads the stand-in PhoneFactory and Phone.
package com.bravalia.juicedefender.system;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowPhoneContextImpl extends ShadowContextImpl
{
    private static final String PHONE_PACKAGE = "com.android.phone";
    private static final String PHONE_FACTORY = "com.android.internal.telephony.PhoneFactory";
    private static final String PHONE = "com.android.internal.telephony.Phone";

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected ClassLoader getClassLoader()
    {
        if (!PHONE_PACKAGE.equals(context.getPackageName()))
        {
            return super.getClassLoader();
        }
        // For the phone package, every call builds a new loader that defines its own PhoneFactory
        // and Phone. This differs from ContextImpl, which returns the package's one class loader.
        return new ClassLoader(super.getClassLoader())
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!PHONE_FACTORY.equals(name) && !PHONE.equals(name))
                {
                    return super.loadClass(name, resolve);
                }
                Class<?> cls = findLoadedClass(name);
                if (cls != null)
                {
                    return cls;
                }
                try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class"))
                {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                }
                catch (IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
    }
}
