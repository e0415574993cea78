package com.selvotec.android.utils

/** The hashtag / interest chip input; one widget under the name the screens use. */
typealias ChipView = com.selvotec.android.commons.widgets.ChipViewCreator
