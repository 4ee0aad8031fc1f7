package analysis

/**
 * One row of analysis_android_log: a key and its stored value.
 */
class AnalysisLog(val name: String?, val values: String?)
