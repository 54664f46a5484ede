/*
 * Starts the Hilt-managed application and supplies Coil's image loader.
 */
package com.talratra.android

import android.app.Application
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt application with Coil image loading and SVG decoding.
 */
@HiltAndroidApp(Application::class)
class YaoApp : Hilt_YaoApp(), ImageLoaderFactory {
    /**
     * Coil asks the application for its loader; registering SvgDecoder.Factory lets it decode SVG
     * sources.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .build()
    }
}
