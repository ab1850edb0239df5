/*
 * Collects LCD output settings through a chained Builder and freezes them into an immutable
 * options object whose properties hold the enums' integer codes, not the enums themselves.
 * Defaults are RGB565 (code 0), id 1, no rotation and no callback.
 */
package com.telrolin.iot.smartsdk.options

import com.telrolin.iot.smartsdk.callback.OnLcdCallback

class BkSmartCameraLcdOptions(builder: Builder) {
    /**
     * Stores the code, so RGB888 becomes 1; rotate below likewise stores degrees, so ROTATE_90
     * gives 90.
     */
    val format = builder.getFormat().format
    val id = builder.getId()
    val rotate = builder.getRotate().rotate
    /**
     * Stays null unless setLcdCallback was called on the builder.
     */
    val callback:OnLcdCallback? = builder.getLcdCallback()
    class Builder {

        private var format = LcdFormat.RGB565
        private var id = 1
        private var rotate = Rotate.ROTATE_0
        private var callback: OnLcdCallback? = null
        fun setFormat(format: LcdFormat): Builder {
            this.format = format
            return this
        }
        fun getFormat() = format

        fun setId(id: Int): Builder {
            this.id = id
            return this
        }
        fun getId() = id

        fun setRotate(rotate: Rotate): Builder {
            this.rotate = rotate
            return this
        }
        fun getRotate() = rotate

        fun setLcdCallback(callback: OnLcdCallback): Builder {
            this.callback = callback
            return this
        }
        fun getLcdCallback() = callback

        fun build() = BkSmartCameraLcdOptions(this)
    }


    override fun toString(): String {
        return "BkSmartCameraLcdOptions(format=$format, id=$id, rotate=$rotate)"
    }

}
