/*
 * Defines the one-shot login events; successful login is the only case.
 */
package com.talratra.android.feature.auth

sealed class LoginEvent {
    data object LoginSuccess : LoginEvent()
}
