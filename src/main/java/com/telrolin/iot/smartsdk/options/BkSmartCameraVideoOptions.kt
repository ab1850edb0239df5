/*
 * Gathers camera stream settings through a chained Builder, then build() hands the builder to the
 * constructor, which copies each setting once and turns every enum except the encoding type into
 * its integer code. The init block then validates those copies and throws IllegalArgumentException
 * on bad values, so a built object has passed checkParams. Defaults describe a single 640x480 H264
 * stream from the DVP camera with no rotation.
 */
package com.telrolin.iot.smartsdk.options

import com.telrolin.iot.smartsdk.callback.OnVideoCallback

class BkSmartCameraVideoOptions(builder: Builder) {
        /**
         * Property initializers run in declaration order before the init block below, so every
         * value is already set when checkParams reads it.
         */
        val cameraId = builder.getCameraId().id
        val frameFormat = builder.getFrameFormat().format
        /**
         * The builder has no setter for the protocol version, so this is always V2's code, 2.
         */
        val protocolVersion = builder.getProtocolVersion().version
        val rotate = builder.getRotate().rotate
        val height = builder.getHeight()
        val width = builder.getWidth()
        val stream = builder.getStream().stream
        /**
         * secondWidth and secondHeight default to 0 and are copied as given; checkParams does not
         * look at them.
         */
        val secondWidth = builder.getSecondWidth()
        val secondHeight = builder.getSecondHeight()
        val cameraCallback = builder.getCameraCallback()
        /**
         * Unlike the other enum settings, this one is kept as the enum itself rather than its type
         * code.
         */
        val imageEncodingProtocolType: ImageEncodingProtocolType = builder.getImageEncodingProtocolType()

        /**
         * Each setter returns the same Builder so calls can be chained, and build() may be called
         * more than once, each call copying the current values into a new options object.
         */
        class Builder {
                private var cameraId = CameraId.DVP
                private var frameFormat = CameraFormat.H264
                private var cameraProtocolVersion = CameraProtocolVersion.V2
                private var rotate = Rotate.ROTATE_0
                private var height = 480
                private var width = 640
                private var stream = Stream.SINGLE_STREAM
                private var secondWidth = 0
                private var secondHeight = 0
                private var cameraCallback: OnVideoCallback? = null
                private var type = ImageEncodingProtocolType.TELROLIN

                fun setCameraId(cameraId: CameraId): Builder {
                        this.cameraId = cameraId
                        return this
                }

                fun getCameraId() = cameraId

                fun setFrameFormat(frameFormat: CameraFormat): Builder {
                        this.frameFormat = frameFormat
                        return this
                }

                fun getFrameFormat() = frameFormat

                fun setHeight(height: Int): Builder {
                        this.height = height
                        return this
                }

                fun getHeight() = height

                fun getProtocolVersion() = cameraProtocolVersion

                fun setWidth(width: Int): Builder {
                        this.width = width
                        return this
                }

                fun getWidth() = width

                fun setRotate(rotate: Rotate): Builder {
                        this.rotate = rotate
                        return this
                }

                fun getRotate() = rotate

                fun setStream(stream: Stream): Builder {
                        this.stream = stream
                        return this
                }

                fun getStream() = stream

                fun setSecondWidth(secondWidth: Int): Builder {
                        this.secondWidth = secondWidth
                        return this
                }

                fun getSecondWidth() = secondWidth

                fun setSecondHeight(secondHeight: Int): Builder {
                        this.secondHeight = secondHeight
                        return this
                }

                fun getSecondHeight() = secondHeight

                fun setCameraCallback(callback: OnVideoCallback): Builder {
                        this.cameraCallback = callback
                        return this
                }

                fun getCameraCallback() = cameraCallback

                fun setImageEncodingProtocolType(type: ImageEncodingProtocolType): Builder {
                        this.type = type
                        return this
                }
                fun getImageEncodingProtocolType(): ImageEncodingProtocolType {
                        return type
                }

                fun build() = BkSmartCameraVideoOptions(this)
        }


        /**
         * Must stay after the property declarations; placed above them, it would see default zero
         * values, and height 0 would make every build throw.
         */
        init {
                if (!checkParams()) {
                        throw IllegalArgumentException("camera options is illegal")
                }
        }

        private fun checkParams(): Boolean {
                if (cameraId < 0) return false
                if (frameFormat < 0) return false
                // Height must be positive but width only non-negative, so width 0 with height 480
                // passes while height 0 throws.
                if (height <= 0 || width < 0) return false
                if (protocolVersion < 0) return false
                if (rotate < 0) return false
                return true
        }

        override fun toString(): String {
                return "BkSmartCameraVideoOptions(cameraId=$cameraId, frameFormat=$frameFormat, height=$height, protocolVersion=$protocolVersion, width=$width, rotate=$rotate, stream=$stream, secondWidth=$secondWidth, secondHeight=$secondHeight, cameraCallback=$cameraCallback, imageEncodingProtocolType=$imageEncodingProtocolType)"
        }

}
