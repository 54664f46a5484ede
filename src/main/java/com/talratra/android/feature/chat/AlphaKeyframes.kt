/*
 * Defines the keyframes for a Float alpha animation that lasts 1400 ms, passed as the config block
 * of a keyframes spec.
 */
package com.talratra.android.feature.chat

import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.LinearEasing

internal object AlphaKeyframes : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        config.apply {
            durationMillis = 1400
            0.2f at 0 using LinearEasing
            // The rise takes the first 280 ms (20% of 1400), and the fade takes the remaining 1120
            // ms.
            1f at 280 using LinearEasing
            0.2f at 1400 using LinearEasing
        }
    }
}
