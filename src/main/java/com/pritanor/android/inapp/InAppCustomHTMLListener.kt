package com.pritanor.android.inapp

/** The app's listener for the custom payload of an in-app message's HTML call to action. */
interface InAppCustomHTMLListener {
    fun customHTMLCallback(payload: HashMap<String, Any?>)

    fun onCustomHtmlInAppClick(deeplink: String, customPayload: String?)
}
