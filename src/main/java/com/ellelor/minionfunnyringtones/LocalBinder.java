package com.ellelor.minionfunnyringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. Clients reach the service through serviceRef, which
 * may already be cleared.
 */
public class LocalBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
