package com.pritanor.android.network

import com.pritanor.android.executor.SerialExecutor

/** Runs the SDK's requests one at a time, off the main thread. */
class SMTRequestQueue private constructor() {
    private val executor = SerialExecutor()

    fun add(task: Runnable) = executor.submit(task)

    companion object {
        private val queue by lazy { SMTRequestQueue() }

        fun getInstance(): SMTRequestQueue = queue
    }
}
