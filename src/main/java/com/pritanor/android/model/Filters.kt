/*
 * Nullable include and exclude conditions, each defaulting to an empty InclusionExclusion.
 */
package com.pritanor.android.model

import androidx.annotation.Keep

@Keep
internal data class Filters(
    val include: InclusionExclusion? = InclusionExclusion(),
    val exclude: InclusionExclusion? = InclusionExclusion()
)
