/*
 * The request's HTTP method; SMTHttpRequestClient sends its name unchanged.
 */
package com.pritanor.android.network

enum class SMTEnumHttpMethodType {
    GET,
    POST
}
