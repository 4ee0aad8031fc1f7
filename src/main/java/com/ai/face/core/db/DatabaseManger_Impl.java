/*
 * Implements the Room database `face_ai_log` in Room's generated form. On first creation it builds
 * the two key/value tables and Room's master table, on each open it starts invalidation tracking,
 * and it creates one `LogDaoImpl` lazily. The schema is at version 1.
 */
package com.ai.face.core.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

import app.logging.db.LogDao;
import app.logging.db.LogDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseManger_Impl extends DatabaseManger {
    // Written into Room's master table when the tables are created. `RoomOpenHelper` compares it
    // with the stored value when the database opens.
    private static final String IDENTITY_HASH = "8c1f7d4e2b9a63f0c5e1d7a4b2f96e03";

    private volatile LogDao _logDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The `1` here is the schema version `RoomOpenHelper` opens the database with.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // `name` is the primary key, so each table holds at most one row per name.
                db.execSQL("CREATE TABLE IF NOT EXISTS `system_search_log` (`name` TEXT NOT NULL, `values` TEXT, PRIMARY KEY(`name`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `analysis_android_log` (`name` TEXT NOT NULL, `values` TEXT, PRIMARY KEY(`name`))");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `system_search_log`");
                db.execSQL("DROP TABLE IF EXISTS `analysis_android_log`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // `mDatabase` must be set before the tracker is initialised on this connection.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches both tables; Room queries returning `LiveData`, such as the search log the
        // processor observes, re-run when either table changes.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "system_search_log", "analysis_android_log");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `system_search_log`");
            _db.execSQL("DELETE FROM `analysis_android_log`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public LogDao logDao() {
        // Double-checked locking; the field is volatile, so a `LogDaoImpl` built by another thread
        // is seen fully constructed.
        if (_logDao != null) {
            return _logDao;
        }
        synchronized (this) {
            if (_logDao == null) {
                _logDao = new LogDaoImpl(this);
            }
            return _logDao;
        }
    }
}
