package com.bradavik.avengedsevenfold;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers full 32-bit ARGB_8888 bitmaps when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
