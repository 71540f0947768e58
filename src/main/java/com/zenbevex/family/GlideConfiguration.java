package com.zenbevex.family;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes images as ARGB_8888, trading memory for full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
