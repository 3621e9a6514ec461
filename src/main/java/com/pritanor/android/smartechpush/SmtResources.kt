package com.pritanor.android.smartechpush

/** The resources SMTRichImagePNGenerator names SmtResources: the generated R under another name. */
internal object SmtResources {
    object layout {
        val smt_notification_rich_image_layout = R.layout.smt_notification_rich_image_layout
        val smt_notification_rich_image_layout_tablet = R.layout.smt_notification_rich_image_layout_tablet
        val smt_notification_small_image_layout = R.layout.smt_notification_small_image_layout
        val smt_notification_textoverlay_image_layout = R.layout.smt_notification_textoverlay_image_layout
    }

    object Id {
        val collapsed_icon_brand_logo = R.id.collapsed_icon_brand_logo
        val img_image = R.id.img_image
        val left_side_small_image = R.id.left_side_small_image
        val right_side_small_image = R.id.right_side_small_image
        val sm_rating_bar = R.id.sm_rating_bar
        val smt_icon_brand_logo = R.id.smt_icon_brand_logo
        val smt_icon_close = R.id.smt_icon_close
        val smt_message = R.id.smt_message
        val smt_small_image = R.id.smt_small_image
        val smt_title = R.id.smt_title
    }
}
