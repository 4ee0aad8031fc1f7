/*
 * Turns a photo into an aligned, cropped bitmap of a single face. Small non-square inputs are
 * rescaled first, exactly one face of at least 112 pixels is required, and the image is aligned on
 * that face's landmarks. The face is then detected again on the aligned image and cropped to. A
 * shared instance from getInstance holds one FaceDetector2 loaded from the app's assets, and
 * checkFaceQuality and disposeBaseFaceImage follow the same path. When a path is given, the crop
 * replaces any file there, and the result always returns through Callback.
 */
package com.ai.face.base.baseImage

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.ai.face.base.utils.BitmapUtils
import facedetect.FaceAligner
import facedetect.FaceDetector2
import imageutil.BitmapConverter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FaceAIUtils(application: Application) {

    companion object {
        @Volatile
        private lateinit var instance: FaceAIUtils

        /**
         * Double-checked locking keeps the Application from the first call only, and later
         * arguments have no effect.
         */
        fun getInstance(application: Application): FaceAIUtils {
            if (!this::instance.isInitialized) {
                synchronized(FaceAIUtils::class.java) {
                    if (!this::instance.isInitialized) {
                        instance = FaceAIUtils(application)
                    }
                }
            }
            return instance
        }
    }

    private val detector = FaceDetector2(application.assets)


    /**
     * An empty path means nothing is deleted, no directories are made and nothing is saved.
     */
    fun checkFaceQuality(bitmap: Bitmap?, callBack: Callback?) {
        disposeBaseFaceImage(bitmap, "", callBack)
    }

    fun disposeBaseFaceImage(
        src: Bitmap?, filePathName: String,
        callBack: Callback?
    ) {
        // This method uses these error codes: -6 for null input, -9 for no face or one too small,
        // -11 for several faces and -1 when the aligned image has no face. Each failure is sent on
        // the calling thread.
        if (src == null) {
            callBack?.onFailed("bitmap == null", -6)
            return
        }
        var bitmap: Bitmap = src
        // Small non-square images are scaled before detection
        if (bitmap.width != bitmap.height && bitmap.width < 432) {
            // For example, 300x400 is rescaled, while 300x300 (square) and 432x600 (wide enough)
            // pass through unchanged.
            bitmap = BitmapUtils.scaleBitmap(bitmap)
        }
        val minFaceSize = 112
        val faces = detector.detectFaces(bitmap, minFaceSize)
        if (faces.isEmpty()) {
            Log.e("Add Face", "No face or face area too small")
            callBack?.onFailed("No face or face area too small!", -9)
            return
        } else if (faces.size > 1) {
            Log.e("Add Face", "Detected too much faces  ")
            callBack?.onFailed("Detected too much faces ", -11)
            return
        }
        if (filePathName.isNotEmpty()) {
            val file = File(filePathName)
            // Missing parent directories are created so the later saveBitmap call has a place to
            // write, and an existing file at the path is removed first.
            if (file.parentFile?.exists() == false) {
                file.parentFile?.mkdirs()
            }
            if (file.exists()) {
                file.delete()
            }
        }
        val alignBitmap = FaceAligner.align(bitmap, faces[0].landmarks)
        // Re-detection is needed because alignment moves the face, so the crop rectangle must come
        // from coordinates in the aligned bitmap.
        val alignFaces = detector.detectFaces(alignBitmap, minFaceSize)
        if (alignFaces.isEmpty()) {
            Log.e("Add Face", "face align error ")
            callBack?.onFailed("face align error ", -1)
            return
        }
        val face = alignFaces[0]
        face.calibrate()
        // The aligned bitmap's size is set on the face before transform2Rect, so the rectangle is
        // derived for that image.
        face.setImageSize(alignBitmap.width, alignBitmap.height)
        val cropRect = face.transform2Rect()
        val finalBitmap = BitmapConverter.cropBitmap(alignBitmap, cropRect)
        if (filePathName.isNotEmpty()) {
            BitmapUtils.saveBitmap(finalBitmap, filePathName)
        }
        // Deliver the result on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // The crop is computed before this point; the IO coroutine only starts this child,
            // which delivers onSuccess on Main.
            this.launch(Dispatchers.Main) {
                callBack?.onSuccess(finalBitmap)
            }
        }

    }

    interface Callback {
        fun onSuccess(bitmap: Bitmap)
        fun onFailed(msg: String, errorCode: Int)
    }
}
