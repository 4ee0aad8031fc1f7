package search

/**
 * One row of system_search_log: a face image's file name and its embedding.
 */
class FaceEntry(val name: String, val vector: FloatArray?)
