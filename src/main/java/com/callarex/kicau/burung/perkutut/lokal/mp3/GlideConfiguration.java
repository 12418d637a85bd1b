package com.callarex.kicau.burung.perkutut.lokal.mp3;

import com.bumptech.glide.f_2;

/**
 * Sets the decode format Glide uses for every image it loads in the app.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override // com.bumptech.glide.d.a
    public final void a(f_2 builder) {
        // Prefers full 32-bit ARGB bitmaps.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
