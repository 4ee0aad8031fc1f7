/*
 * Data access contract for two kinds of log record: search entries that pair a name with a vector
 * and are observed as LiveData, and analysis logs that are looked up by name.
 */
package app.logging.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import search.FaceEntry;
import analysis.AnalysisLog;

public interface LogDao {

    void insertSearchLog(FaceEntry faceEntryLog);

    LiveData<List<FaceEntry>> getSearchLogs();

    void deleteAllSearchLogs();

    void deleteSearchLogByName(String name);

    void insertAnalysisLog(AnalysisLog analysisAndroidLog);

    AnalysisLog getAnalysisLogByName(String name);
}
