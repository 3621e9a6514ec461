package com.pritanor.android.contentpz2

/**
 * Maps every given value to a "?" placeholder.
 */
internal class QuestionMarkMapper : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "?"
    }
}
