/*
 * Robolectric tests of face search. FaceSearchImagesManger enrols an image by saving its face crop
 * and storing a FaceEntry with a 192-value embedding in the search log table. FaceSearchProcessor
 * matches frames against those entries, and SearchModelChecker counts usage and warns past set
 * limits. setUp empties the table and observes it, so entries follows each write; because writes
 * are asynchronous, tests wait on entries and not on the call. SearchRecorder collects the tips,
 * logs, best match, score and multi-face matches that the processors report.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Looper
import androidx.camera.core.BitmapImageProxy
import analysis.AnalysisLog
import com.ai.face.core.db.DatabaseManger
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import search.FaceEntry
import testsupport.Await
import testsupport.Faces
import testsupport.SearchRecorder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceSearchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = FaceSearchImagesManger.getInstance(app)
    private val dao = DatabaseManger.getInstance(app).logDao()
    private val folder = File(app.filesDir, "library")
    private val callback = SearchRecorder()
    private var entries: List<FaceEntry> = emptyList()

    @Before
    fun setUp() {
        dao.deleteAllSearchLogs()
        // observeForever has no lifecycle owner, so entries gets every later change. Await.until
        // idles the main looper, which lets LiveData deliver those changes.
        dao.getSearchLogs().observeForever { entries = it }
    }

    /**
     * Returns "ok" on success, or the failure message. Await blocks until one of the two callbacks
     * sets result.
     */
    private fun enrol(bitmap: Bitmap, name: String): String? {
        var result: String? = null
        manager.insertOrUpdateFaceImage(bitmap, File(folder, name).path, object : FaceSearchImagesManger.Callback {
            override fun onSuccess() { result = "ok" }
            override fun onFailed(msg: String) { result = msg }
        })
        Await.until { result != null }
        return result
    }

    /**
     * Each processor reports to the shared recorder; configure runs before create, so a test can
     * change settings such as the threshold.
     */
    private fun processor(configure: SearchProcessBuilder.Builder.() -> Unit = {}) =
        FaceSearchProcessor(SearchProcessBuilder.Builder(app).setCallBack(callback).apply(configure).create())

    /** Feeds frames until the search reports its result. */
    private fun search(processor: FaceSearchProcessor, frame: Bitmap, done: () -> Boolean) =
        Await.until { processor.processBitmap(frame, null); done() }

    /**
     * One centred face in a 480 x 640 frame, with its width and optionally its skin colour
     * changed. Widths of 140 and 330 are used as faces too small and too large.
     */
    private fun person(width: Float = 200f, skin: Int? = null) =
        Faces.frame(480, 640, Faces.face(240f, 320f).apply { this.width = width; skin?.let { this.skin = it } })

    @Test
    fun enrolStoresTheCropAndItsEmbeddingThenDeleteAndClearRemoveThem() {
        // Enrolling the same name twice keeps one row, so after p2 is added there are two entries
        // and not three.
        assertEquals("ok", enrol(Faces.person1(), "p1.jpg"))
        Await.until { entries.size == 1 }
        assertEquals("p1.jpg", entries[0].name)
        assertEquals(192, entries[0].vector!!.size)
        assertTrue(File(folder, "p1.jpg").length() > 0)
        assertEquals("ok", enrol(Faces.person1(), "p1.jpg"))
        // Failures report a message through onFailed. A frame with no face gives one starting "No
        // face", and two faces give one starting "Detected too much faces".
        assertTrue(enrol(Faces.frame(480, 640), "none.jpg")!!.startsWith("No face"))
        assertTrue(enrol(Faces.frame(640, 480, Faces.face(170f, 240f), Faces.face(470f, 240f)), "two.jpg")!!.startsWith("Detected too much faces"))
        // The suspend form returns true or false instead of calling back. Here person2 gives true,
        // a frame with no face gives false and a null bitmap gives false.
        val stored = CoroutineScope(Dispatchers.IO).async {
            listOf(manager.insertOrUpdateFaceImageSuspend(Faces.person2(), File(folder, "p2.jpg").path),
                manager.insertOrUpdateFaceImageSuspend(Faces.frame(480, 640), File(folder, "none.jpg").path),
                manager.insertOrUpdateFaceImageSuspend(null, File(folder, "null.jpg").path))
        }
        Await.until { stored.isCompleted }
        assertEquals(listOf(true, false, false), stored.getCompleted())
        Await.until { entries.size == 2 }

        // Deleting removes both the row and the image file; clearing the folder removes every
        // remaining row and file.
        assertTrue(manager.deleteFaceImage(File(folder, "p1.jpg").path))
        Await.until { entries.map { it.name } == listOf("p2.jpg") }
        assertFalse(File(folder, "p1.jpg").exists())
        assertTrue(manager.clearFaceImage(folder.path))
        Await.until { entries.isEmpty() }
        assertFalse(File(folder, "p2.jpg").exists())
    }

    @Test
    fun searchFindsTheEnrolledFaceThenTheNextPerson() {
        enrol(Faces.person1(), "p1.jpg")
        enrol(Faces.person2(), "p2.jpg")
        val processor = processor()
        // The processor loads enrolled entries asynchronously, so the search waits until both are
        // loaded.
        Await.until { processor.faceEntries.size == 2 }
        search(processor, Faces.person1()) { callback.mostSimilar != null }
        assertEquals("p1.jpg", callback.mostSimilar)
        assertTrue(callback.score > 0.88f)
        assertTrue(callback.logs[0].contains("2 face images"))
        // The first log names how many images were loaded, here "2 face images", and tips 10 and 2
        // come before the match.
        assertTrue(callback.tips.containsAll(listOf(10, 2)))
        callback.mostSimilar = null
        // After the result is reset, two empty frames come between the two people before person2
        // is searched and found.
        repeat(2) { processor.processBitmap(Faces.frame(480, 640), null) }
        search(processor, Faces.person2()) { callback.mostSimilar != null }
        assertEquals("p2.jpg", callback.mostSimilar)
    }

    @Test
    fun searchTipsFacesItCannotSearch() {
        enrol(Faces.person1(), "p1.jpg")
        val processor = processor()
        // The idle after each frame records its tips in order. An empty frame gives 3, width 140
        // gives 6, width 330 gives 9, and person2, who was not enrolled, gives 10, 2 and -2.
        for (frame in listOf(Faces.frame(480, 640), person(140f), person(330f), Faces.person2())) {
            processor.processBitmap(frame, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(3, 6, 9, 10, 2, -2), callback.tips)
        // A second bitmap with no face gives 8, even though the first bitmap is the enrolled face.
        processor.processBitmap(Faces.person1(), Faces.frame(480, 640))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8, callback.tips.last())
        // With a threshold of 0.99, the enrolled face itself gives tip 5 and not a match.
        val strict = processor { setThreshold(0.99f) }
        strict.processBitmap(Faces.person1(), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, callback.tips.last())
    }

    @Test
    fun multiFaceListsTheMatchesBestFirstFromCameraFrames() {
        enrol(Faces.person1(), "p1.jpg")
        // The second entry is a drawn face whose skin colour is close to person1's, so both
        // entries can score above the 0.85 threshold.
        enrol(person(skin = Color.rgb(205, 158, 130)), "p1b.jpg")
        val processor = processor { setMultiFace(true); setThreshold(0.85f) }
        Await.until { processor.faceEntries.size == 2 }
        val upright = Faces.person1()
        // The frame is turned -90 degrees and given with a rotation of 90; the test expects both
        // matches, best score first.
        val sensor = Bitmap.createBitmap(upright, 0, 0, 480, 640, Matrix().apply { postRotate(-90f) }, true)
        Await.until { processor.processImage(BitmapImageProxy(sensor), 90); callback.matched != null }
        assertEquals(listOf("p1.jpg", "p1b.jpg"), callback.matched!!.map { it.faceName })
        assertTrue(callback.matched!![0].faceScore > callback.matched!![1].faceScore)
    }

    @Test
    fun usageCheckCountsEachCheckAndWarnsPastTheLimits() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val checker = SearchModelChecker.getInstance(activity)
        // The checker's stored count is read back with releaseAIModel. The tests store values made
        // with loadAIModel, so stored 1038 reads as 1039 after one more check.
        fun count() = FaceAIModelInterface.releaseAIModel(dao.getAnalysisLogByName(SearchModelChecker.TAG).values).toInt()
        // lastCallTime is reset first so this check is counted. The call at 410 skips the reset
        // and adds nothing, which is why the count goes up by only one.
        fun check() { checker.lastCallTime = 0; checker.runSearchCheck(activity, SearchProcessBuilder.CameraType.SYS_CAMERA) }
        assertNull(dao.getAnalysisLogByName("unknown"))
        check()
        val first = count()
        check()
        checker.runSearchCheck(activity, SearchProcessBuilder.CameraType.SYS_CAMERA)
        assertEquals(first + 1, count())

        // With 536 stored, the next check shows the load-model error toast and no dialog.
        dao.insertAnalysisLog(AnalysisLog(SearchModelChecker.TAG, FaceAIModelInterface.loadAIModel("536")))
        check()
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.load_model_error_tips_content)))
        assertNull(ShadowAlertDialog.getLatestDialog())
        // With 805 stored, a dialog is shown and screen brightness is set to 0.01.
        dao.insertAnalysisLog(AnalysisLog(SearchModelChecker.TAG, FaceAIModelInterface.loadAIModel("805")))
        check()
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing)
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
        // With 1038 stored, the count goes to 1039 and brightness is set back to 1.
        dao.insertAnalysisLog(AnalysisLog(SearchModelChecker.TAG, FaceAIModelInterface.loadAIModel("1038")))
        check()
        assertEquals(1039, count())
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun anAllowedSignatureGetsItsDatedNotice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val checker = SearchModelChecker.getInstance(activity)
        // The signature is swapped for one check and then restored. With it, exactly one toast is
        // shown and no dialog.
        val ownSign = SearchModelChecker.modelSign
        SearchModelChecker.modelSign = "9ee1f478d2c8883f7878f920e50d87a5"
        checker.lastCallTime = 0
        checker.runSearchCheck(activity, SearchProcessBuilder.CameraType.SYS_CAMERA)
        SearchModelChecker.modelSign = ownSign
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(ShadowAlertDialog.getLatestDialog())
    }
}
