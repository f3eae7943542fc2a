// Stand-in for ML Kit's selfie segmenter options (not served here); the options change nothing.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor() {
    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun enableRawSizeMask() = this
        fun build() = SelfieSegmenterOptions()
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
