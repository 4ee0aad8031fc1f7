package search

/**
 * Stores an embedding as text: the values joined by commas. Null in gives null out.
 */
object VectorCodec {
    fun encode(values: FloatArray?): String? = values?.joinToString(",")

    fun fromStringToValues(text: String?): FloatArray? =
        text?.split(",")?.filter { it.isNotEmpty() }?.map { it.toFloat() }?.toFloatArray()
}
