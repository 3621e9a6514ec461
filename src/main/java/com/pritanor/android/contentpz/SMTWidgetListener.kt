package com.pritanor.android.contentpz

import com.pritanor.android.contentpz.model.SMTWidget

/** The app's listener for content-personalisation widgets. */
interface SMTWidgetListener {
    fun onWidgetsLoaded(widgets: HashMap<String, SMTWidget>)
}
