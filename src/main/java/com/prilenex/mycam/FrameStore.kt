package com.prilenex.mycam

// Holds the latest JPEG for MjpegServer; each put keeps the new array, so a stream sees it as a new frame.
class FrameStore {
    @Volatile
    private var latestJpeg: ByteArray? = null

    fun put(jpeg: ByteArray) {
        latestJpeg = jpeg
    }

    fun latest(): ByteArray? = latestJpeg
}
