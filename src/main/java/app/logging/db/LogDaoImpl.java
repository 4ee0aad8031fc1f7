/*
 * Implements LogDao on a RoomDatabase. The constructor prepares the insert adapters and reusable
 * delete statements, all bound to one database. Each write runs inside a begin, set-successful,
 * end transaction, so a statement that throws leaves nothing committed. A search entry stores its
 * float vector as text encoded by VectorCodec and decoded again on read, while an analysis log
 * keeps its values string unchanged. getSearchLogs returns LiveData that queries again whenever
 * system_search_log changes, and getAnalysisLogByName queries once, synchronously, on the calling
 * thread.
 */
package app.logging.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import search.FaceEntry;
import search.VectorCodec;
import analysis.AnalysisLog;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDaoImpl implements LogDao {
    // Every adapter and statement below is bound to this database, and all methods run against it.
    public final RoomDatabase database;

    // Binds a FaceEntry to a system_search_log row and is reused for every insertSearchLog call.
    public final EntityInsertionAdapter searchLogInsertionAdapter;

    public final EntityInsertionAdapter analysisLogInsertionAdapter;

    // Shared statements are compiled once and handed out through acquire/release, so each caller
    // must release what it acquires.
    public final SharedSQLiteStatement deleteAllSearchLogStatement;

    public final SharedSQLiteStatement deleteSearchLogByNameStatement;

    // Only builds the adapters and statement factories; no SQL runs until a method is called.
    public LogDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.searchLogInsertionAdapter = new EntityInsertionAdapter<FaceEntry>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that breaks a uniqueness constraint is deleted and
                // replaced instead of raising an error.
                return "INSERT OR REPLACE INTO `system_search_log` (`name`,`values`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FaceEntry value) {
                // Bind indexes are 1-based and follow the column order in the query: 1 is name and
                // 2 is values.
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                // The vector is stored as text, and a null encoding result is written as SQL NULL.
                String _tmp = VectorCodec.INSTANCE.encode(value.getVector());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, _tmp);
                }
            }
        };
        this.analysisLogInsertionAdapter = new EntityInsertionAdapter<AnalysisLog>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `analysis_android_log` (`name`,`values`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnalysisLog value) {
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                // Unlike search entries, the values string is bound unchanged, with no codec.
                if (value.getValues() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getValues());
                }
            }
        };
        this.deleteAllSearchLogStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String query = "delete from system_search_log";
                return query;
            }
        };
        this.deleteSearchLogByNameStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String query = "DELETE FROM system_search_log WHERE name = ?";
                return query;
            }
        };
    }

    @Override
    public void insertSearchLog(FaceEntry entry) {
        // Room's guard against running this blocking call inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            searchLogInsertionAdapter.insert(entry);
            // Without this call endTransaction discards the insert; if insert throws, this line is
            // skipped and nothing is written.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertAnalysisLog(AnalysisLog log) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            analysisLogInsertionAdapter.insert(log);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAllSearchLogs() {
        database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally only after the
        // transaction ends, so it goes back for reuse even if the delete throws.
        SupportSQLiteStatement stmt = deleteAllSearchLogStatement.acquire();
        database.beginTransaction();
        try {
            // With no WHERE clause, every row of system_search_log is removed.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllSearchLogStatement.release(stmt);
        }
    }

    @Override
    public void deleteSearchLogByName(String name) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = deleteSearchLogByNameStatement.acquire();
        // A null name binds NULL, and because "name = NULL" is never true in SQL, no row is
        // deleted.
        if (name == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, name);
        }
        database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteSearchLogByNameStatement.release(stmt);
        }
    }

    @Override
    public LiveData<List<FaceEntry>> getSearchLogs() {
        final String query = "select * from system_search_log ";
        // The query is acquired once and kept for the whole life of the LiveData; it is released
        // in finalize rather than after each run.
        final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(query, 0);
        // Observes only system_search_log and passes false for the transaction flag; the Callable
        // runs again on each invalidation and opens a fresh cursor on the same query each time.
        return database.getInvalidationTracker().createLiveData(new String[]{"system_search_log"}, false, new Callable<List<FaceEntry>>() {
            @Override
            public List<FaceEntry> call() throws Exception {
                final Cursor cursor = DBUtil.query(database, stmt, false, null);
                final List<FaceEntry> list;
                try {
                    final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    final int valuesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "values");
                    // Sized to the row count so the list need not grow; an empty table yields an
                    // empty list, never null.
                    final List<FaceEntry> buffer = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        final String name;
                        if (cursor.isNull(nameIndex)) {
                            name = null;
                        } else {
                            name = cursor.getString(nameIndex);
                        }
                        final String valuesJson;
                        if (cursor.isNull(valuesIndex)) {
                            valuesJson = null;
                        } else {
                            valuesJson = cursor.getString(valuesIndex);
                        }
                        // A NULL values column reaches fromStringToValues as null, and VectorCodec
                        // decides which vector that gives.
                        final float[] vector = VectorCodec.INSTANCE.fromStringToValues(valuesJson);
                        final FaceEntry item = new FaceEntry(name, vector);
                        buffer.add(item);
                    }
                    list = buffer;
                } finally {
                    // Closing in finally frees the cursor even if a column lookup throws.
                    cursor.close();
                }
                return list;
            }

            @Override
            public void finalize() {
                stmt.release();
            }
        });
    }

    @Override
    public AnalysisLog getAnalysisLogByName(String name) {
        final String query = "SELECT * FROM analysis_android_log WHERE name = ?";
        // The 1 is the number of bind arguments in the query.
        final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire(query, 1);
        if (name == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, name);
        }
        // Unlike the writes, this read opens no explicit transaction.
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, stmt, false, null);
        try {
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int valuesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "values");
            final AnalysisLog _result;
            // Only the first matching row is read, and no match gives null. A null name binds
            // NULL, which matches no row, so it returns null as well.
            if (cursor.moveToFirst()) {
                final String _tmpName;
                if (cursor.isNull(nameIndex)) {
                    _tmpName = null;
                } else {
                    _tmpName = cursor.getString(nameIndex);
                }
                final String _tmpValues;
                if (cursor.isNull(valuesIndex)) {
                    _tmpValues = null;
                } else {
                    _tmpValues = cursor.getString(valuesIndex);
                }
                _result = new AnalysisLog(_tmpName, _tmpValues);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            cursor.close();
            // The query goes back to Room's pool after the cursor closes, on exceptions as well.
            stmt.release();
        }
    }

    // Returns the raw-typed, immutable empty list from Collections, which throws if anything is
    // added to it.
    public static List emptyList() {
        return Collections.emptyList();
    }
}
