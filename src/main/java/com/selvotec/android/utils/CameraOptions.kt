package com.selvotec.android.utils

import com.otaliastudios.cameraview.controls.Flash
import com.selvotec.android.R
import com.selvotec.android.components.photo.Option

/**
 * The camera flash settings in the order the flash button steps through them, and their icons.
 */
val flashModes: List<Any> = listOf(Flash.OFF, Flash.ON, Flash.AUTO)
val flashIcons: List<Int> = listOf(R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto)

/**
 * The camera settings the video screen offers as drop-down lists.
 */
fun getPhotoFilters(): List<Option<*>>? = listOf(Option.Filter(), Option.WhiteBalanceOption(), Option.GridOption())
