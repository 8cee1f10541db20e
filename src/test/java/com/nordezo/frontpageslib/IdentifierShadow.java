package com.nordezo.frontpageslib;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Host mend: real Android strips the '@' of "@drawable/x" in getIdentifier; Robolectric does not. */
@Implements(Resources.class)
public class IdentifierShadow extends ShadowResources {
    @RealObject
    Resources realResources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        String plain = name.startsWith("@") ? name.substring(1) : name;
        return reflector(ResourcesReflector.class, realResources).getIdentifier(plain, defType, defPackage);
    }

    @org.robolectric.util.reflector.ForType(Resources.class)
    interface ResourcesReflector {
        @org.robolectric.util.reflector.Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
