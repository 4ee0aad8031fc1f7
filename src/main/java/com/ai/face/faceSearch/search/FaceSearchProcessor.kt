/*
 * Searches faces in camera frames or bitmaps: each frame is checked for face count and face size,
 * the strongest face is aligned, detected again, cropped and then compared with the stored face
 * entries. processImage turns a camera frame into a bitmap and passes it to processBitmap.
 * processBitmap uses isBusy so frames that arrive during work are dropped, then calls matchFaces
 * on the crop. matchFaces keeps the best name across a time window and reports it on the main
 * thread once the window is over. The scores, the window start and the match lists are shared by
 * the worker thread and coroutines launched on the main thread.
 */
package com.ai.face.faceSearch.search

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import app.deviceutil.LogUtil
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.utils.FaceSearchResult
import facedetect.FaceAligner
import processor.AbstractFaceProcessor
import java.lang.System.currentTimeMillis
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import imageutil.BitmapConverter

class FaceSearchProcessor(processBuilder: SearchProcessBuilder) : AbstractFaceProcessor(processBuilder) {
    private val builder: SearchProcessBuilder = processBuilder
    /**
     * Holds the input frame at first, then the aligned frame; callbacks receive it as the image
     * that goes with a match.
     */
    private lateinit var reuseBitmap: Bitmap
    private val detectedFaces = ArrayList<FaceSearchResult>(1)
    private val detectedBitmaps = ArrayList<Bitmap>(1)
    /**
     * Collects one entry per matched name across the frames of a window when multi-face mode is
     * on.
     */
    private val matchedResults = ArrayList<FaceSearchResult>(1)
    private var processStartTime: Long = 0
    private var lastMatchTime: Long = 0
    /**
     * Zero means no window is open; otherwise it is the time of the first match in the current
     * window.
     */
    private var matchWindowStart: Long = 0
    private var bestScore: Float = 0f
    private var bestFaceName: String = ""

    override fun processImage(imageProxy: ImageProxy, cameraRotationDegree: Int) {
        // The check runs before conversion, so a dropped frame costs no bitmap work.
        if (isBusy || !isEnabled) return
        val bitmap = DataConvertUtils.imageProxy2Bitmap(imageProxy, cameraRotationDegree, builder.displayOrientation())
        processBitmap(bitmap, null)
    }

    public override fun processBitmap(rgbBitmap: Bitmap, secondBitmap: Bitmap?) {
        if (isBusy || !isEnabled) return
        // Each return path below sets isBusy back to false, and the sleeps run while it is still
        // true, so frames arriving during a pause are skipped.
        isBusy = true
        processStartTime = System.currentTimeMillis()
        reuseBitmap = rgbBitmap
        val imgWidth = rgbBitmap.width
        val imgHeight = rgbBitmap.height

        val resultList = faceDetector().detectFaces(rgbBitmap, 100)
        // 没有检测到人脸
        if (resultList.isEmpty()) {
            MainScope().launch {
                matchWindowStart = 0
                builder.callBack().onProcessTips(3)
                // The emptied list is sent only when faces were shown before, so the UI is cleared
                // once rather than on every empty frame.
                if (detectedFaces.isNotEmpty()) {
                    detectedFaces.clear()
                    detectedBitmaps.clear()
                    builder.callBack().onFaceDetected(detectedFaces)
                }
            }
            Thread.sleep(600)
            isBusy = false
            return
        }

        // 超过1张脸
        if (resultList.size > 1) {
            MainScope().launch { builder.callBack().onProcessTips(7) }
        }

        // 找出置信度最高人脸
        var maxConfidenceFaceInfo = resultList[0]
        // A strict comparison means that on equal scores the earlier face is kept.
        for (faceInfo in resultList) {
            if (faceInfo.score > maxConfidenceFaceInfo.score) maxConfidenceFaceInfo = faceInfo
        }

        // The second frame is checked when a second bitmap is passed in; camera frames have none.
        if (secondBitmap != null) {
            // Only the presence of a face in the second frame matters; its detections are not used
            // after this check.
            val secondResultList = faceDetector().detectFaces(secondBitmap, 100)
            // 没有检测到人脸
            if (secondResultList.isEmpty()) {
                MainScope().launch {
                    matchWindowStart = 0
                    builder.callBack().onProcessTips(8)
                }
                Thread.sleep(500)
                isBusy = false
                return
            }
        }


        detectedFaces.clear()
        detectedBitmaps.clear()

        //人脸区域占比小于30%
        val maxConfidenceFaceRect = maxConfidenceFaceInfo.transform2Rect()
        val maxConfidenceFaceRectWidth = maxConfidenceFaceRect.right - maxConfidenceFaceRect.left
        // Integer maths with a floor of 150. For a 640x480 frame, 480 * 3 / 10 = 144, so a width
        // of 150 is needed; for 1080x1920, 1080 * 3 / 10 = 324 is needed.
        if (maxConfidenceFaceRectWidth < min(imgWidth, imgHeight) * 3 / 10 ||
            maxConfidenceFaceRectWidth < 150) {
            MainScope().launch {
                builder.callBack().onProcessTips(6)
                detectedFaces.clear()
                detectedBitmaps.clear()
                builder.callBack().onFaceDetected(detectedFaces)
            }
            Thread.sleep(500)
            isBusy = false
            return
        }


        //人脸区域占比大于65%
        if (maxConfidenceFaceRectWidth > min(imgWidth, imgHeight) * 13 / 20) {
            MainScope().launch { builder.callBack().onProcessTips(9) }
            Thread.sleep(500)
            isBusy = false
            return
        }

        MainScope().launch { builder.callBack().onProcessTips(10) }
        // The landmarks of the chosen face drive the alignment, and the face is detected again on
        // the aligned bitmap.
        reuseBitmap = FaceAligner.align(rgbBitmap, maxConfidenceFaceInfo.landmarks)

        val finalResultList = faceDetector().detectFaces(reuseBitmap, 150)
        if (finalResultList.isEmpty()) {
            LogUtil.logVerbose("FaceSearch1", "face align then detectFaces failed!")
            isBusy = false
            return
        }
        val finalFace = finalResultList[0]
        finalFace.calibrate()
        finalFace.setImageSize(reuseBitmap.width, reuseBitmap.height)
        // The rectangle is taken after the size of the aligned bitmap is set, so the crop below
        // uses the aligned image.
        val newRect = finalFace.transform2Rect()
        // Name and score start empty and zero; matchFaces writes the real values into this entry.
        detectedFaces.add(FaceSearchResult(newRect, "", 0f))
        detectedBitmaps.add(BitmapConverter.cropBitmap(reuseBitmap, newRect))
        matchFaces(detectedBitmaps, detectedFaces)
        isBusy = false
    }

    override fun reset() {
        // Setting isBusy makes new frames return early; processBitmap clears it again when a frame
        // in progress finishes.
        isBusy = true
        bestScore = 0f
        bestFaceName = ""
    }

    fun matchFaces(bitmapList: List<Bitmap>, faceSearchResults: List<FaceSearchResult>) {
        // 阈值只允许在0.85到0.95之间
        if (builder.threshold() < 0.85 || builder.threshold() > 0.95) {
            CoroutineScope(Dispatchers.Main).launch { builder.callBack().onProcessTips(5) }
            return
        }

        CoroutineScope(Dispatchers.Main).launch { builder.callBack().onProcessTips(2) }

        // Only the first crop is embedded, and only entry 0 of the result list is filled below.
        faceEmbedding = faceEmbedder().extractFeatures(bitmapList[0])

        // A new window starts from an empty best match and matched list.
        if (matchWindowStart == 0L) {
            bestScore = 0f
            bestFaceName = ""
            matchedResults.clear()
        }

        // 只匹配评分功最高的人脸
        var maxScore = 0f
        var matchedName = ""
        // 一张人脸对所有人脸进行比较，筛选出比阈值高的人脸
        faceEntries.forEach { fe ->
            // 计算相似度并判断是否大于阈值
            val currentScore = faceEmbedder().quantizedSimilarity(faceEmbedding, fe.vector)
            if (currentScore > builder.threshold()) {
                if (currentScore > maxScore) {
                    maxScore = currentScore
                    matchedName = fe.name
                }

                // 如果需要支持多人脸识别，则过滤重复人脸
                if (builder.isMultiFace()) {
                    var findFlag = false
                    // matchedResults keeps one entry per name across the frames of one window
                    // until the window below reports it.
                    for (r in matchedResults) {
                        // 是同一张人脸，比较一下好不好
                        if (r.faceName == fe.name) {
                            if (currentScore > r.faceScore) {
                                // Removing and adding again moves an improved entry to the end,
                                // while the list still keeps one entry per name.
                                matchedResults.remove(r)
                                r.faceScore = currentScore
                                matchedResults.add(r)
                            }
                            findFlag = true
                            break
                        }
                    }
                    // 没有重复人脸
                    if (!findFlag) {
                        matchedResults.add(FaceSearchResult(Rect(), fe.name, currentScore))
                    }
                }
            }
        }

        faceSearchResults[0].faceName = matchedName
        faceSearchResults[0].faceScore = maxScore

        // 以下为搜索结束后的界面显示逻辑
        // 如果找到高于阈值的人脸，则显示
        if (maxScore > builder.threshold()) {
            lastMatchTime = currentTimeMillis()
            // 打印日志时间及数据库图片
            val timeUse = lastMatchTime - processStartTime
            val logText = "Takes $timeUse ms ,${faceEntries.size} face images."
            // 确定最相似的人脸
            if (maxScore > bestScore) {
                bestScore = maxScore
                bestFaceName = matchedName
            }

            // 确定一个时间窗，在时间窗内取最相似的人
            if (matchWindowStart == 0L) matchWindowStart = currentTimeMillis()
            else if (currentTimeMillis() - matchWindowStart > 600) {
                matchWindowStart = 0
                CoroutineScope(Dispatchers.Main).launch {
                    // The best values are cleared inside the coroutine, after the callback has
                    // received them.
                    builder.callBack().onMostSimilar(bestFaceName, bestScore, reuseBitmap)
                    // 清空信息
                    bestScore = 0f
                    bestFaceName = ""

                    // 有多个匹配人脸则显示多个结果
                    if (builder.isMultiFace()) {
                        // 按照相似度从大到小排序
                        if (matchedResults.size > 1) matchedResults.sortWith { a, b -> b.faceScore.compareTo(a.faceScore) }
                        builder.callBack().onFaceMatched(matchedResults, reuseBitmap)
                        matchedResults.clear() // 清空
                    }

                    // 做一次有效性校验
                    SearchModelChecker.getInstance(builder.context()).runSearchCheck(builder.context(), builder.cameraType())
                    builder.callBack().onLog(logText)
                }
                // This blocks the worker for 2 s while processBitmap still holds isBusy, so no
                // frames are matched right after a report.
                Thread.sleep(2000)

            }
        } else if ((currentTimeMillis() - lastMatchTime) > 1000) {
            // 没有找到匹配人脸
            MainScope().launch {
                builder.callBack().onProcessTips(-2)
                lastMatchTime = currentTimeMillis()
                matchWindowStart = 0
            }
            Thread.sleep(100)
        }
    }
}
