package com.pritanor.android.model

import com.pritanor.android.contentpz.model.SMTWidgetContent

// One content of whatTo: parsed content, or the raw payload JSON when it is personalised.
internal data class ContentItem(
    val audienceId: Int = 0,
    val contentId: String = "",
    val priority: Int = 0,
    val layoutType: String = "",
    val variant: String = "",
    val attributeIds: List<Int>? = ArrayList(),
    val isPersonalised: Boolean = false,
    val content: SMTWidgetContent? = null,
    val payload: String = ""
)
