package com.media.fms_tech.EagleEye;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The OS's part of startService (registered in robolectric.properties): the service gets the
 * intent as it was at the call, as the OS parcels it. Robolectric keeps the caller's own object,
 * so a change the caller makes right after the call (FMSMainService sets "reconnect" back to
 * false) would reach the service instead.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowParcellingContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(new Intent(service));
    }
}
