package com.selvotec.android.commons;

import android.content.Context;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.d_2;

public class MyGlideModule extends a_2 {
    @Override
    public void a(Context context, d_2 builder) {
        // Passes 2 to the builder's a(int) hook; nothing else is configured.
        builder.a(2);
    }
}
