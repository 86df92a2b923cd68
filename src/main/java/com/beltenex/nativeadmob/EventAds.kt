/*
 * Named ad lifecycle events whose names are sent in ad messages.
 */
package com.beltenex.nativeadmob

enum class EventAds {
    INITIALIZED,
    LOAD_FAILED,
    LOAD_SUCCESS,
    DISPLAYED,
    DISPLAY_FAILED,
    CLICKED,
    HIDDEN_FULLSCREEN,
    HIDDEN_COLLAPSE,
    PAID
}
