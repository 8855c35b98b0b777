// Stand-in for the obfuscated com.squareup.a.a (a LeakCanary-style leak watcher): a disabled watcher
// that watches nothing, held in the static field a.
package com.squareup.a;

public final class a {
  public static final a a = new a();
}
