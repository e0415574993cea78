package com.selvotec.android.components.photo

import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.WhiteBalance
import com.otaliastudios.cameraview.filter.Filters

/**
 * One camera setting shown by an [OptionView]: its title, the values the camera supports, the
 * value in force, a label per value, and how a chosen value is applied to the camera.
 */
abstract class Option<T>(val title: String) {

    abstract fun getValues(view: CameraView, options: CameraOptions): Collection<T>

    abstract fun getCurrentValue(view: CameraView): T

    abstract fun set(view: CameraView, value: T)

    open fun getLabel(value: T): String = value.toString().replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }

    /** The live colour filters of the preview and of the recorded video. */
    class Filter : Option<Filters>("Filter") {
        override fun getValues(view: CameraView, options: CameraOptions): Collection<Filters> = Filters.values().toList()

        override fun getCurrentValue(view: CameraView): Filters =
            Filters.values().firstOrNull { it.newInstance().javaClass == view.filter.javaClass } ?: Filters.NONE

        override fun set(view: CameraView, value: Filters) {
            view.filter = value.newInstance()
        }
    }

    class WhiteBalanceOption : Option<WhiteBalance>("White balance") {
        override fun getValues(view: CameraView, options: CameraOptions): Collection<WhiteBalance> = options.supportedWhiteBalance

        override fun getCurrentValue(view: CameraView): WhiteBalance = view.whiteBalance

        override fun set(view: CameraView, value: WhiteBalance) {
            view.whiteBalance = value
        }
    }

    class GridOption : Option<Grid>("Grid lines") {
        override fun getValues(view: CameraView, options: CameraOptions): Collection<Grid> = Grid.values().toList()

        override fun getCurrentValue(view: CameraView): Grid = view.grid

        override fun set(view: CameraView, value: Grid) {
            view.grid = value
        }
    }
}
