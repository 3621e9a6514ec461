/*
 * Two callbacks: one for a successful SMTResponse, one for a failed one.
 */
package com.pritanor.android.network

import com.pritanor.android.network.models.SMTResponse

interface SMTResponseListener {
    fun onResponseSuccess(response: SMTResponse)

    fun onResponseFailure(response: SMTResponse)
}
