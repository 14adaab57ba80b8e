/*
 * Maps Request entities to rows of the REQUEST SQLite table for greenDAO's AbstractDao, which
 * calls these hooks on insert, load and update. Columns use one fixed position order (id, client
 * id, data, priority, wifi-only flag, creation time), shared by the Properties ordinals, the
 * CREATE TABLE statement, bindValues and both readEntity methods, so a change to one must be made
 * in all. The nullable id is the key, and after an insert the new row id is written back into the
 * entity.
 */
package com.meldelix.sdk.net.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/** 
 * DAO for table REQUEST.
*/
public class RequestDao extends AbstractDao<Request, Long> {

    public static final String TABLENAME = "REQUEST";

    /**
     * Properties of entity Request.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal must match the column order in createTable and the cursor offset used in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
        public final static Property Data = new Property(2, byte[].class, "data", false, "DATA");
        public final static Property Priority = new Property(3, int.class, "priority", false, "PRIORITY");
        public final static Property WifiOnly = new Property(4, boolean.class, "wifiOnly", false, "WIFI_ONLY");
        public final static Property Created = new Property(5, long.class, "created", false, "CREATED");
    };

    public RequestDao(DaoConfig config) {
        super(config);
    }
    
    public RequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'REQUEST' (...)", so a
        // repeated call does not fail on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'REQUEST' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CLIENT_ID' TEXT NOT NULL ," + // 1: clientId
                "'DATA' BLOB NOT NULL ," + // 2: data
                "'PRIORITY' INTEGER NOT NULL ," + // 3: priority
                "'WIFI_ONLY' INTEGER NOT NULL ," + // 4: wifiOnly
                "'CREATED' INTEGER NOT NULL );"); // 5: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REQUEST'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Request entity) {
        // The statement is reused, so a null id must not keep an earlier entity's binding;
        // parameter 1 stays NULL and SQLite assigns a new row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Client id and data must be non-null, since the columns are NOT NULL and bindString and
        // bindBlob reject null.
        stmt.bindString(2, entity.getClientId());
        stmt.bindBlob(3, entity.getData());
        stmt.bindLong(4, entity.getPriority());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and reading turns any
        // nonzero value back into true.
        stmt.bindLong(5, entity.getWifiOnly() ? 1L: 0L);
        stmt.bindLong(6, entity.getCreated());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns begin in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Request readEntity(Cursor cursor, int offset) {
        Request entity = new Request(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // clientId
            cursor.getBlob(offset + 2), // data
            cursor.getInt(offset + 3), // priority
            cursor.getShort(offset + 4) != 0, // wifiOnly
            cursor.getLong(offset + 5) // created
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Request entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClientId(cursor.getString(offset + 1));
        entity.setData(cursor.getBlob(offset + 2));
        entity.setPriority(cursor.getInt(offset + 3));
        entity.setWifiOnly(cursor.getShort(offset + 4) != 0);
        entity.setCreated(cursor.getLong(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Request entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the row id equals _id, so the entity keeps the key
        // needed for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Request entity) {
        // A null entity and one not yet inserted both give a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
