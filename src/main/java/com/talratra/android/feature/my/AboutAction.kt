/*
 * Row click handler whose invoke returns Unit and changes no state.
 */
package com.talratra.android.feature.my

/** 行点击 no-op：占位 */
internal object AboutAction : () -> Unit {
    override fun invoke() = Unit
}
