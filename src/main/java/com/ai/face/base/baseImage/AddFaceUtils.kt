/*
 * Detects exactly one face in a bitmap, aligns it on the detected landmarks, detects again on the
 * aligned image and crops that face. The crop is optionally written to a file and then handed to a
 * Callback. One shared instance from getInstance owns a single FaceDetector2 loaded from the
 * application's assets, and both public methods go through processFaceImage. Failures are reported
 * at once on the calling thread with a negative code, while success is posted to the main
 * dispatcher.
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

/**
 * Same flow as FaceAIUtils, but with no pre-scaling of small images, no parent-directory creation,
 * and a minimum face size of 180 instead of 112.
 */
@Deprecated("new class: FaceAIUtils")
class AddFaceUtils(application: Application) {


    companion object {
        @Volatile
        private lateinit var instance: AddFaceUtils

        /**
         * Double-checked locking takes the lock only while no instance exists, so the Application
         * from the first call is kept and arguments on later calls are ignored.
         */
        fun getInstance(application: Application): AddFaceUtils {
            if (!this::instance.isInitialized) {
                synchronized(AddFaceUtils::class.java) {
                    if (!this::instance.isInitialized) {
                        instance = AddFaceUtils(application)
                    }
                }
            }
            return instance
        }
    }

    private val detector = FaceDetector2(application.assets)


    /**
     * Passing an empty path skips both deleting and saving, so only detection, alignment and
     * cropping run and the crop reaches the callback alone.
     */
    fun checkFaceQuality(bitmap: Bitmap?, callBack: Callback?) {
        processFaceImage(bitmap, "", callBack)
    }

    fun processFaceImage(bitmap: Bitmap?, filePathName: String,  callBack: Callback?){
        if(bitmap==null){
            callBack?.onFailed("bitmap == null", -6)
            return
        }
        // The detector is asked only for faces of at least this size, so a smaller face ends in
        // the -9 branch just like an image with no face.
        val minFaceSize = 180
        val faces = detector.detectFaces(bitmap, minFaceSize)
        if (faces.isEmpty()) {
            Log.e("Add Face", "人脸区域像素过小或者没有检测到人脸 ")
            callBack?.onFailed("No face Detected or face area too small ", -9)
            return
        } else if (faces.size > 1) {
            Log.e("Add Face", "检测到多个人脸 ")
            callBack?.onFailed("Detected too much faces ", -11)
            return
        }
        // This runs only when a path is given, and it clears any existing file there ahead of the
        // save further down.
        if (filePathName.isNotEmpty()){
            val file = File(filePathName)
            if (file.exists()) {
                file.delete()
            }
        }
        val alignBitmap = FaceAligner.align(bitmap, faces[0].landmarks)
        // Detection is repeated because the aligned bitmap has new geometry, so the first face's
        // coordinates no longer fit it; an empty result here is reported as -1.
        val alignFaces = detector.detectFaces(alignBitmap, minFaceSize)
        if (alignFaces.isEmpty()) {
            Log.e("Add Face", "矫正人脸失败 ")
            callBack?.onFailed("face align error ", -1)
            return
        }
        val face = alignFaces[0]
        face.calibrate()
        face.setImageSize(alignBitmap.width, alignBitmap.height)
        val cropRect = face.transform2Rect()
        val finalBitmap = BitmapConverter.cropBitmap(alignBitmap, cropRect)
        if (filePathName.isNotEmpty()){
            BitmapUtils.saveBitmap(finalBitmap, filePathName)
        }
        // Deliver the result on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // The crop is already computed on the caller's thread; the IO scope only hosts this
            // child, which runs onSuccess on Main.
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
