package com.ellelor.minionfunnyringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that a phone does and Robolectric leaves to the caller: sound files play for one
 * second, binding SoundboardService hands out its binder, and started services receive their intents.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private int startId;

  Host() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    Service player = service(SoundboardService.class.getName());
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(new Intent()));
  }

  Service service(String className) throws Exception {
    Service service = services.get(className);
    if (service == null) {
      service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
      services.put(className, service);
    }
    return service;
  }

  /** Hands each intent passed to startService to its service, as the system would. */
  void deliverStartedServices() throws Exception {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
    }
  }
}
