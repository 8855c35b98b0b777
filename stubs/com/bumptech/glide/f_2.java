// Stand-in for the obfuscated com.bumptech.glide.f_2 (Glide's builder): g holds the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
  public DecodeFormat g;
}
