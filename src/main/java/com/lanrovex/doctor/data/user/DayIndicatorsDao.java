/*
 * Maps DayIndicators entities to rows of the DAY_INDICATORS SQLite table through greenDAO's
 * AbstractDao. Each field in Properties has an ordinal n that is its column position. bindValues
 * writes field n to statement parameter n+1, and both readEntity methods read it from cursor
 * column offset+n. The column order in createTable, Properties, bindValues and readEntity must
 * therefore stay in step. The row id column _id is the key, and attachEntity links each entity to
 * the UserDaoSession.
 */
package com.lanrovex.doctor.data.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanrovex.doctor.data.user.model.DayIndicators;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DAY_INDICATORS".
*/
public class DayIndicatorsDao extends AbstractDao<DayIndicators, Long> {

    public static final String TABLENAME = "DAY_INDICATORS";

    /**
     * Properties of entity DayIndicators.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the ordinal, which equals the column's position in createTable and
         * its cursor offset in readEntity; the true flag marks Id as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id", TABLENAME);
        public final static Property Sport = new Property(1, String.class, "sport", false, "SPORT", TABLENAME);
        public final static Property Morning_sleep = new Property(2, Integer.class, "morming_sleep", false, "MORNINF_SLEEP", TABLENAME);
        public final static Property Night_sleep = new Property(3, Integer.class, "night_sleep", false, "NIGHT_SLEEP", TABLENAME);
        public final static Property Diet = new Property(4, Integer.class, "diet", false, "DIET", TABLENAME);
        public final static Property Date_time = new Property(5, Long.class, "date_time", false, "DATE_TIME", TABLENAME);
        public final static Property State = new Property(6, Integer.class, "state", false, "STATE", TABLENAME);
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on.
     */
    private UserDaoSession daoSession;


    public DayIndicatorsDao(DaoConfig config) {
        super(config);
    }
    
    public DayIndicatorsDao(DaoConfig config, UserDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // _id is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid, so inserting with
        // a null id lets SQLite choose the number that updateKeyAfterInsert copies back. With
        // ifNotExists true, calling this on a database that already has the table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DAY_INDICATORS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SPORT' TEXT," + // 1: sport
                "'MORNINF_SLEEP' INTEGER," + // 2: morming_sleep
                "'NIGHT_SLEEP' INTEGER," + // 3: night_sleep
                "'DIET' INTEGER," + // 4: diet
                "'DATE_TIME' INTEGER," + // 5: date_time
                "'STATE' INTEGER);"); // 6: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DAY_INDICATORS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DayIndicators entity) {
        // The statement is reused across entities, and a null field is skipped below; clearing
        // first makes it bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameters are 1-based, so ordinal 0 binds at 1. A null id is left as NULL, and
            // SQLite assigns a rowid.
            stmt.bindLong(1, id);
        }
 
        String sport = entity.getSport();
        if (sport != null) {
            stmt.bindString(2, sport);
        }
 
        Integer morning_sleep = entity.getMorning_sleep();
        if (morning_sleep != null) {
            // Integer values are widened to long for bindLong; readEntity reads them back with
            // getInt.
            stmt.bindLong(3, morning_sleep);
        }
 
        Integer night_sleep = entity.getNight_sleep();
        if (night_sleep != null) {
            stmt.bindLong(4, night_sleep);
        }
 
        Integer diet = entity.getDiet();
        if (diet != null) {
            stmt.bindLong(5, diet);
        }
 
        Long date_time = entity.getDate_time();
        if (date_time != null) {
            stmt.bindLong(6, date_time);
        }
 
        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(7, state);
        }
    }

    /**
     * Gives each entity this DAO's session so it can reach other DAOs through it.
     */
    @Override
    protected void attachEntity(DayIndicators entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, where offset is the position at which this
        // entity's columns start in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DayIndicators readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first because getInt or getLong on an SQLite cursor
        // return 0 for NULL; a null field therefore stays null after a round trip.
        DayIndicators entity = new DayIndicators( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sport
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // morning_sleep
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // night_sleep
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // diet
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // date_time
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // state
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DayIndicators entity, int offset) {
        // Refills an existing entity in place, using the same column-to-field order as the
        // constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSport(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMorning_sleep(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setNight_sleep(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDiet(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDate_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DayIndicators entity, long rowId) {
        // Copies the rowid SQLite chose into the entity so it can later be updated or deleted by
        // key; for example, the first insert into an empty table gets rowid 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DayIndicators entity) {
        // Returns null both for a null entity and for one that has no id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for this entity.
        return true;
    }
    
}
