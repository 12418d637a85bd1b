/*
 * A Glide module whose only option makes decoded images prefer 32-bit ARGB_8888 bitmaps. It
 * registers no extra components.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override // com.bumptech.glide.module.GlideModule
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override // com.bumptech.glide.module.GlideModule
    public final void registerComponents(Context context, Glide glide) {
    }
}
