package com.ai.face.faceSearch.utils

import android.graphics.Rect

/**
 * A face found in a search frame, with the name and score of its best match.
 */
class FaceSearchResult(val rect: Rect, var faceName: String, var faceScore: Float)
