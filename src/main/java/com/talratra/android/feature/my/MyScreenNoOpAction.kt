package com.talratra.android.feature.my

/**
 * Inert click handler that does nothing when invoked.
 */
internal object MyScreenNoOpAction : () -> Unit {
    /**
     * Empty body, so invoking never has side effects; usable wherever a handler is required.
     */
    override fun invoke() {}
}
