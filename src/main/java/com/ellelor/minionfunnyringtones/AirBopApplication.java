package com.ellelor.minionfunnyringtones;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging application base: no push service exists here, so it
 * adds nothing to Application.
 */
public class AirBopApplication extends Application
{
}
