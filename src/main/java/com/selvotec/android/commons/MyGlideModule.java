package com.selvotec.android.commons;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

public class MyGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Log.VERBOSE (2) is the only option set; nothing else is configured.
        builder.setLogLevel(Log.VERBOSE);
    }
}
