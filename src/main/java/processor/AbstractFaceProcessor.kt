package processor

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.core.db.DatabaseManger
import com.ai.face.faceSearch.search.SearchProcessBuilder
import facedetect.FaceDetector2
import facefeature.FaceEmbedder
import search.FaceEntry

/**
 * Base of the search processors: the detector, the embedder and the face library, which follows
 * system_search_log as it changes. Build it on the main thread.
 */
abstract class AbstractFaceProcessor(builder: SearchProcessBuilder) {
    @Volatile
    var isBusy = false

    @Volatile
    var isEnabled = true
    var faceEmbedding = FloatArray(0)
    var faceEntries: List<FaceEntry> = emptyList()
    private val detector = FaceDetector2(builder.context().assets)
    private val embedder = FaceEmbedder(builder.context().assets)

    init {
        DatabaseManger.getInstance(builder.context()).logDao().getSearchLogs()
            .observeForever { entries -> faceEntries = entries }
    }

    fun faceDetector(): FaceDetector2 = detector

    fun faceEmbedder(): FaceEmbedder = embedder

    abstract fun processImage(imageProxy: ImageProxy, cameraRotationDegree: Int)

    abstract fun processBitmap(rgbBitmap: Bitmap, secondBitmap: Bitmap?)

    abstract fun reset()
}
