// Stand-in for the obfuscated com.bumptech.glide.d.a (Glide's module interface): a(f_2) stands for
// applying options to the Glide builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
  void a(f_2 builder);
}
