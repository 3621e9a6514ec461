/*
 * A request is built once through Builder and only read afterwards. SMTHttpRequestClient uses its
 * method, URL, params and headers, and apiId tags the response; responseListener is kept for
 * whoever handles the answer.
 */
package com.pritanor.android.network.models

import com.pritanor.android.network.SMTEnumHttpMethodType
import com.pritanor.android.network.SMTResponseListener
import org.json.JSONArray

/** One backend call: method, URL (base URL + end point), body, headers and who gets the answer. */
class SMTRequest private constructor(builder: Builder) {
    val httpMethod: SMTEnumHttpMethodType = builder.httpMethod
    val baseUrl: String = builder.baseUrl
    val endPoint: String = builder.endPoint
    val params: JSONArray? = builder.params
    /**
     * This is the builder's own map, not a copy. Requests built from one builder share it and see
     * later changes made to it.
     */
    val headers: HashMap<String, String> = builder.headers
    val apiId: SMTApiTypeID? = builder.apiId
    val responseListener: SMTResponseListener? = builder.responseListener

    /**
     * The two parts are joined with no separator: base "api/" and end point "init" give
     * "api/init", so exactly one part must carry the slash.
     */
    val url: String
        get() = baseUrl + endPoint

    enum class SMTApiTypeID {
        INIT_SDK,
        USER_ATTRIBUTE,
        LIST_SEGMENT,
        CONTENT_PZ,
        ADD_TO_TEST_DEVICE
    }

    class Builder {
        /**
         * Unset fields default to GET, an empty base URL and end point, no body and no headers.
         */
        internal var httpMethod = SMTEnumHttpMethodType.GET
        internal var baseUrl = ""
        internal var endPoint = ""
        internal var params: JSONArray? = null
        internal var headers = HashMap<String, String>()
        internal var identity: String? = null
        internal var apiId: SMTApiTypeID? = null
        internal var responseListener: SMTResponseListener? = null

        fun setHttpMethod(httpMethod: SMTEnumHttpMethodType) = apply { this.httpMethod = httpMethod }

        fun setBaseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }

        fun setEndPoint(endPoint: String) = apply { this.endPoint = endPoint }

        /** For a POST, the first element is the JSON body. */
        fun setParams(params: JSONArray) = apply { this.params = params }

        fun setHeaders(headers: HashMap<String, String>) = apply { this.headers = headers }

        fun setIdentity(identity: String) = apply { this.identity = identity }

        fun setApiId(apiId: SMTApiTypeID) = apply { this.apiId = apiId }

        fun setResponseListener(listener: SMTResponseListener) = apply { this.responseListener = listener }

        fun build() = SMTRequest(this)
    }
}
