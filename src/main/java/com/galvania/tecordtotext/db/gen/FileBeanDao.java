/*
 * Maps FileBean objects to rows of the FILE_BEAN SQLite table through greenDAO's AbstractDao. Each
 * entry in Properties gives a field's ordinal, which is also its column position. Statement
 * bindings use ordinal plus one and cursor reads use offset plus ordinal, so bindValues,
 * readEntity and createTable must keep the same order. Nullable object fields are written as SQL
 * NULL by leaving their binding cleared, while primitive fields are always bound and booleans are
 * stored as 1 or 0. After an insert, the generated row id is copied back into the entity's
 * file_id.
 */
package com.galvania.tecordtotext.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.galvania.tecordtotext.db.FileBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class FileBeanDao extends AbstractDao<FileBean, Long> {
    /**
     * Must match the quoted table name used in the SQL below.
     */
    public static final String TABLENAME = "FILE_BEAN";

    /**
     * Column metadata used by greenDAO queries; the first argument is the ordinal that fixes the
     * column's place in every binding and cursor read.
     */
    public static class Properties {
        /**
         * The only property marked as primary key, stored in the "_id" column rather than one
         * named after the field.
         */
        public static final Property File_id = new Property(0, Long.class, "file_id", true, "_id");
        public static final Property File_name = new Property(1, String.class, "file_name", false, "FILE_NAME");
        public static final Property File_path = new Property(2, String.class, "file_path", false, "FILE_PATH");
        public static final Property File_size = new Property(3, long.class, "file_size", false, "FILE_SIZE");
        public static final Property Lately = new Property(4, long.class, "lately", false, "LATELY");
        public static final Property Duration = new Property(5, int.class, "duration", false, "DURATION");
        public static final Property Data_text = new Property(6, String.class, "data_text", false, "DATA_TEXT");
        public static final Property Data_text_translation = new Property(7, String.class, "data_text_translation", false, "DATA_TEXT_TRANSLATION");
        public static final Property Translation_state = new Property(8, int.class, "translation_state", false, "TRANSLATION_STATE");
        public static final Property Save_time = new Property(9, long.class, "save_time", false, "SAVE_TIME");
        public static final Property Is_folder = new Property(10, boolean.class, "is_folder", false, "IS_FOLDER");
        public static final Property Folder_id = new Property(11, long.class, "folder_id", false, "FOLDER_ID");
        public static final Property Task_id = new Property(12, String.class, "task_id", false, "TASK_ID");
        public static final Property Url = new Property(13, String.class, "url", false, "URL");
        public static final Property VideoPath = new Property(14, String.class, "videoPath", false, "VIDEO_PATH");
        public static final Property Origin = new Property(15, int.class, "origin", false, "ORIGIN");
        public static final Property State = new Property(16, int.class, "state", false, "STATE");
        public static final Property State2 = new Property(17, int.class, "state2", false, "STATE2");
        /**
         * SELECT is an SQL keyword, so this column name works only because the statements quote
         * it.
         */
        public static final Property Select = new Property(18, boolean.class, "select", false, "SELECT");
        /**
         * Type has ordinal 19 but is not a constructor argument of FileBean, so readEntity sets it
         * separately.
         */
        public static final Property Type = new Property(19, int.class, "type", false, "TYPE");
    }


    public FileBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session up to AbstractDao; the single-argument constructor passes none.
     */
    public FileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Object-typed fields map to nullable columns, while primitive fields get NOT NULL,
        // matching bindValues, which always binds them. AUTOINCREMENT on _id keeps SQLite from
        // reusing ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: file_id
                "\"FILE_NAME\" TEXT," + // 1: file_name
                "\"FILE_PATH\" TEXT," + // 2: file_path
                "\"FILE_SIZE\" INTEGER NOT NULL ," + // 3: file_size
                "\"LATELY\" INTEGER NOT NULL ," + // 4: lately
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"DATA_TEXT\" TEXT," + // 6: data_text
                "\"DATA_TEXT_TRANSLATION\" TEXT," + // 7: data_text_translation
                "\"TRANSLATION_STATE\" INTEGER NOT NULL ," + // 8: translation_state
                "\"SAVE_TIME\" INTEGER NOT NULL ," + // 9: save_time
                "\"IS_FOLDER\" INTEGER NOT NULL ," + // 10: is_folder
                "\"FOLDER_ID\" INTEGER NOT NULL ," + // 11: folder_id
                "\"TASK_ID\" TEXT," + // 12: task_id
                "\"URL\" TEXT," + // 13: url
                "\"VIDEO_PATH\" TEXT," + // 14: videoPath
                "\"ORIGIN\" INTEGER NOT NULL ," + // 15: origin
                "\"STATE\" INTEGER NOT NULL ," + // 16: state
                "\"STATE2\" INTEGER NOT NULL ," + // 17: state2
                "\"SELECT\" INTEGER NOT NULL ," + // 18: select
                "\"TYPE\" INTEGER NOT NULL );"); // 19: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Binding positions are the property ordinals plus one, since SQLite parameters count from 1;
     * for example Type, ordinal 19, is bound at 20.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBean entity) {
        // Clearing first matters because a null field skipped below would otherwise keep whatever
        // was bound for an earlier entity on this statement.
        stmt.clearBindings();
 
        Long file_id = entity.getFile_id();
        if (file_id != null) {
            // A null file_id leaves parameter 1 as NULL, so SQLite assigns the next row id on
            // insert.
            stmt.bindLong(1, file_id);
        }
 
        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(2, file_name);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(3, file_path);
        }
        // Primitive fields have no null case and are bound unconditionally.
        stmt.bindLong(4, entity.getFile_size());
        stmt.bindLong(5, entity.getLately());
        stmt.bindLong(6, entity.getDuration());
 
        String data_text = entity.getData_text();
        if (data_text != null) {
            stmt.bindString(7, data_text);
        }
 
        String data_text_translation = entity.getData_text_translation();
        if (data_text_translation != null) {
            stmt.bindString(8, data_text_translation);
        }
        stmt.bindLong(9, entity.getTranslation_state());
        stmt.bindLong(10, entity.getSave_time());
        // Booleans are stored as 1 for true and 0 for false; readEntity reverses this with a
        // non-zero test.
        stmt.bindLong(11, entity.getIs_folder() ? 1L: 0L);
        stmt.bindLong(12, entity.getFolder_id());
 
        String task_id = entity.getTask_id();
        if (task_id != null) {
            stmt.bindString(13, task_id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(14, url);
        }
 
        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(15, videoPath);
        }
        stmt.bindLong(16, entity.getOrigin());
        stmt.bindLong(17, entity.getState());
        stmt.bindLong(18, entity.getState2());
        stmt.bindLong(19, entity.getSelect() ? 1L: 0L);
        stmt.bindLong(20, entity.getType());
    }

    /**
     * Same bindings as the DatabaseStatement overload, for the Android SQLiteStatement type; any
     * column change has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBean entity) {
        stmt.clearBindings();
 
        Long file_id = entity.getFile_id();
        if (file_id != null) {
            stmt.bindLong(1, file_id);
        }
 
        String file_name = entity.getFile_name();
        if (file_name != null) {
            stmt.bindString(2, file_name);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(3, file_path);
        }
        stmt.bindLong(4, entity.getFile_size());
        stmt.bindLong(5, entity.getLately());
        stmt.bindLong(6, entity.getDuration());
 
        String data_text = entity.getData_text();
        if (data_text != null) {
            stmt.bindString(7, data_text);
        }
 
        String data_text_translation = entity.getData_text_translation();
        if (data_text_translation != null) {
            stmt.bindString(8, data_text_translation);
        }
        stmt.bindLong(9, entity.getTranslation_state());
        stmt.bindLong(10, entity.getSave_time());
        stmt.bindLong(11, entity.getIs_folder() ? 1L: 0L);
        stmt.bindLong(12, entity.getFolder_id());
 
        String task_id = entity.getTask_id();
        if (task_id != null) {
            stmt.bindString(13, task_id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(14, url);
        }
 
        String videoPath = entity.getVideoPath();
        if (videoPath != null) {
            stmt.bindString(15, videoPath);
        }
        stmt.bindLong(16, entity.getOrigin());
        stmt.bindLong(17, entity.getState());
        stmt.bindLong(18, entity.getState2());
        stmt.bindLong(19, entity.getSelect() ? 1L: 0L);
        stmt.bindLong(20, entity.getType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the row's starting offset; a NULL there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FileBean readEntity(Cursor cursor, int offset) {
        // Columns 0 to 18 go through the constructor in column order; String and Long columns turn
        // NULL into null, while primitive columns are read directly.
        FileBean entity = new FileBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // file_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // file_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // file_path
            cursor.getLong(offset + 3), // file_size
            cursor.getLong(offset + 4), // lately
            cursor.getInt(offset + 5), // duration
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // data_text
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // data_text_translation
            cursor.getInt(offset + 8), // translation_state
            cursor.getLong(offset + 9), // save_time
            cursor.getShort(offset + 10) != 0, // is_folder
            cursor.getLong(offset + 11), // folder_id
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // task_id
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // url
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // videoPath
            cursor.getInt(offset + 15), // origin
            cursor.getInt(offset + 16), // state
            cursor.getInt(offset + 17), // state2
            cursor.getShort(offset + 18) != 0 // select
        );
        // The constructor has no type parameter, so type is set afterwards; without this line
        // every loaded entity would have type 0.
        entity.setType(cursor.getInt(offset + 19));
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FileBean entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the other
        // readEntity, setting type together with the rest.
        entity.setFile_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFile_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFile_path(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFile_size(cursor.getLong(offset + 3));
        entity.setLately(cursor.getLong(offset + 4));
        entity.setDuration(cursor.getInt(offset + 5));
        entity.setData_text(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setData_text_translation(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTranslation_state(cursor.getInt(offset + 8));
        entity.setSave_time(cursor.getLong(offset + 9));
        // Any non-zero stored value reads as true, not only 1.
        entity.setIs_folder(cursor.getShort(offset + 10) != 0);
        entity.setFolder_id(cursor.getLong(offset + 11));
        entity.setTask_id(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUrl(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setVideoPath(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setOrigin(cursor.getInt(offset + 15));
        entity.setState(cursor.getInt(offset + 16));
        entity.setState2(cursor.getInt(offset + 17));
        entity.setSelect(cursor.getShort(offset + 18) != 0);
        entity.setType(cursor.getInt(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(FileBean entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes address the same row;
        // the returned value serves as the key.
        entity.setFile_id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FileBean entity) {
        // A null entity has no key and yields null instead of failing.
        if(entity != null) {
            return entity.getFile_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileBean entity) {
        // False means the entity has no id yet, as before its first insert; unlike getKey, a null
        // entity here throws NullPointerException.
        return entity.getFile_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows existing rows to be updated through this DAO.
        return true;
    }
    
}
