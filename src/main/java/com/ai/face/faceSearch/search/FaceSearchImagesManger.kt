/*
 * Manages a gallery of enrolled face images on disk, paired with embedding records in a database
 * log table keyed by image file name. Enrollment runs detection, landmark alignment, a second
 * detection, cropping, saving and feature extraction on the caller's thread, then writes the
 * record on an IO coroutine. Deletion removes the file first and the matching record afterwards in
 * the background, while clearing wipes all records and the files under a path. Callers must obtain
 * the singleton through getInstance, which also sets the shared DAO used by every database call.
 */
package com.ai.face.faceSearch.search

import android.app.Application
import android.graphics.Bitmap
import com.ai.face.base.utils.BitmapUtils
import com.ai.face.core.db.DatabaseManger
import search.FaceEntry
import facedetect.FaceAligner
import facedetect.FaceDetector2
import app.deviceutil.LogUtil
import app.logging.db.LogDao
import facefeature.FaceEmbedder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import imageutil.BitmapConverter

class FaceSearchImagesManger private constructor(mContext: Application) {
    private val faceRecognizer: FaceEmbedder = FaceEmbedder(mContext.assets)
    private val faceDetector: FaceDetector2 = FaceDetector2(mContext.assets)

    companion object {
        @Volatile
        private var instance: FaceSearchImagesManger? = null
        private var faceDao: LogDao? = null

        fun getInstance(application: Application): FaceSearchImagesManger {
            if (instance == null) {
                synchronized(FaceSearchImagesManger::class.java) {
                    if (instance == null) {
                        // faceDao is set under the same lock, before instance, so a thread that
                        // sees instance sees faceDao too. Later calls ignore their application
                        // argument.
                        faceDao = DatabaseManger.getInstance(application).logDao()
                        instance = FaceSearchImagesManger(application)
                    }
                }
            }
            return instance!!
        }
    }

    fun deleteFaceImage(fileName: String): Boolean {
        return deleteFaceFileAndRecord(fileName)
    }

    fun clearFaceImage(path: String): Boolean {
        // Record deletion runs asynchronously and may still be pending when this returns; the
        // return value reflects only whether the path existed.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            faceDao?.deleteAllSearchLogs()
        }
        val fileOrDirectory = File(path)
        if (fileOrDirectory.exists()) {
            deleteRecursively(fileOrDirectory)
            return true
        }
        return false
    }

    suspend fun insertOrUpdateFaceImageSuspend(bitmap: Bitmap?, name: String): Boolean {
        // Failure messages are dropped: the coroutine resumes with false on onFailed and with true
        // when onSuccess runs on the main thread.
        return suspendCoroutine<Boolean> { continuation ->
            insertOrUpdateFaceImage(bitmap, name, object : Callback {
                override fun onSuccess() {
                    continuation.resume(true)
                }

                override fun onFailed(msg: String) {
                    continuation.resume(false)
                }

            })
        }
    }

    @Deprecated("please check callback msg why insert failed!)",
        ReplaceWith("insertOrUpdateFaceImage(bitmap, filePathName, callback)"))
    fun insertOrUpdateFaceImage(bitmap: Bitmap?, filePathName: String) {
        // Passing a null callback means neither failure nor success reaches the caller.
        insertOrUpdateFaceImage(bitmap, filePathName, null)
    }


    fun isFaceImageExist(bitmap: Bitmap?, filePathName: String) { }


    fun insertOrUpdateFaceImage(
        inputBitmap: Bitmap?, filePathName: String, callBack: Callback?,
    ) {
        if (inputBitmap == null) {
            callBack?.onFailed("bitmap == null - $filePathName")
            return
        }
        var bitmap = inputBitmap
        // Only non-square images narrower than 432 pixels are squared, so 300x400 is converted
        // while 500x400 and 400x400 pass through unchanged.
        if (bitmap.width != bitmap.height) {
            if (bitmap.width < 432) {
                bitmap = BitmapUtils.toSquareBitmap(bitmap)
            }
        }
        // Exactly one face must be found; zero or several faces fail with a message naming the
        // path.
        val faces = faceDetector.detectFaces(bitmap, 113)
        if (faces.isEmpty()) {
            callBack?.onFailed("No face Detected or face area too small - $filePathName")
            return
        }
        if (faces.size > 1) {
            LogUtil.logDebug("Add Face", "Detected too much faces $filePathName")
            callBack?.onFailed("Detected too much faces - $filePathName")
            return
        }
        val file = File(filePathName)
        val directory = File(file.path)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        if (file.exists()) {
            file.delete()
        }
        val alignedBmp: Bitmap = FaceAligner.align(bitmap, faces[0].landmarks)
        // detect again on the aligned image to get the face box for cropping
        val alignedFaces = faceDetector.detectFaces(alignedBmp, 113)
        if (alignedFaces.isEmpty()) {
            LogUtil.logDebug("Add Face", "矫正人脸失败 $filePathName")
            callBack?.onFailed("face align error - $filePathName")
            return
        }
        val face = alignedFaces[0]
        face.calibrate()
        face.setImageSize(alignedBmp.width, alignedBmp.height)
        val faceRect = face.transform2Rect()
        val croppedFace = BitmapConverter.cropBitmap(alignedBmp, faceRect)
        // The saved crop is the same bitmap given to the embedder, so the stored file and its
        // embedding describe the same image.
        BitmapUtils.saveBitmap(croppedFace!!, filePathName)
        val embedding = faceRecognizer.extractFeatures(croppedFace)
        val scope = CoroutineScope(Dispatchers.IO)
        // The record is keyed by file name only, so equal names in different directories share a
        // key. onSuccess fires on the main thread after the insert and a 100 ms delay, whereas
        // each failure above is reported synchronously on the caller's thread.
        scope.launch {
            faceDao?.insertSearchLog(FaceEntry(file.name, embedding))
            delay(100)
            launch(Dispatchers.Main) {
                callBack?.onSuccess()
            }
        }
    }

    /**
     * Recurses into subdirectories and deletes each regular file; the directories themselves are
     * left in place.
     */
    private fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (file in fileOrDirectory.listFiles()) {
                deleteRecursively(file)
            }
        } else if (fileOrDirectory.exists()) {
            fileOrDirectory.delete()
        }
    }

    private fun deleteFaceFileAndRecord(filePath: String): Boolean {
        val file = File(filePath)
        if (file.exists()) {
            // The record is removed only when the file delete succeeds, and true is returned
            // before that background removal finishes.
            if (file.delete()) {
                val fileName: String = file.name
                val scope = CoroutineScope(Dispatchers.IO)
                scope.launch {
                    faceDao?.deleteSearchLogByName(fileName)
                }
                return true
            }
        }
        return false
    }

    /**
     * For a non-null callback, each enrollment call that completes without throwing ends in
     * exactly one of these.
     */
    interface Callback {
        fun onSuccess()
        fun onFailed(msg: String)
    }

}
