package com.pritanor.android.network.models

/** A backend answer as its listener gets it; parsers for some APIs return a subclass. */
open class SMTResponse {
    var response: String? = null
    var smtApiTypeID: SMTRequest.SMTApiTypeID? = null
    var message: String? = null
    var isSuccess: Boolean = false
    var httpCode: Int = 0
}
