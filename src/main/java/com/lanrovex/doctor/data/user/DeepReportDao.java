/*
 * Maps DeepReport entities to rows of the DEEP_REPORT SQLite table through greenDAO's AbstractDao.
 * creat_time is the primary key, so at most one report is stored per creat_time value. Four things
 * must line up: the field ordinals in Properties, the column order in createTable, the parameter
 * indexes in bindValues (ordinal plus one) and the cursor offsets in readEntity. Every field
 * except the key is a String in the entity, although four columns are declared INTEGER, so
 * SQLite's type affinity decides how those values are stored and read back. attachEntity gives
 * each entity the UserDaoSession.
 */
package com.lanrovex.doctor.data.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanrovex.doctor.data.user.model.DeepReport;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DEEP_REPORT".
*/
public class DeepReportDao extends AbstractDao<DeepReport, Long> {

    public static final String TABLENAME = "DEEP_REPORT";

    /**
     * Properties of entity DeepReport.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * creat_time carries the key flag and is the only Long here; every other property is a
         * String, including the four held in INTEGER columns.
         */
        public final static Property Creat_time = new Property(0, Long.class, "creat_time", true, "CREAT_TIME", TABLENAME);
        public final static Property Sport_rank = new Property(1, String.class, "sport_rank", false, "SPORT_RANK", TABLENAME);
        public final static Property Energy_daily = new Property(2, String.class, "energy_daily", false, "ENERGY_DAILY", TABLENAME);
        public final static Property Energy_total = new Property(3, String.class, "energy_total", false, "ENERGY_TOTAL", TABLENAME);
        public final static Property Unfinish_days = new Property(4, String.class, "unfinish_days", false, "UNFINISH_DAYS", TABLENAME);
        public final static Property Energy_max_daily = new Property(5, String.class, "energy_max_daily", false, "ENERGY_MAX_DAILY", TABLENAME);
        public final static Property Sport_report = new Property(6, String.class, "sport_report", false, "SPORT_REPORT", TABLENAME);
        public final static Property Sleep_report = new Property(7, String.class, "sleep_report", false, "SLEEP_REPORT", TABLENAME);
        public final static Property Diet_report = new Property(8, String.class, "diet_report", false, "DIET_REPORT", TABLENAME);
        public final static Property Food_suggestion = new Property(9, String.class, "food_suggestion", false, "FOOD_SUGGESTION", TABLENAME);
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on.
     */
    private UserDaoSession daoSession;


    public DeepReportDao(DaoConfig config) {
        super(config);
    }
    
    public DeepReportDao(DaoConfig config, UserDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // CREAT_TIME as INTEGER PRIMARY KEY is an alias for SQLite's rowid. Inserting a report
        // whose creat_time is null makes SQLite pick the next rowid, and a second insert with an
        // existing creat_time collides on the key. The four INTEGER columns have INTEGER affinity,
        // so text that is a well-formed number is stored as a number: "120" is stored as 120 and
        // read back by getString as "120", and "12.0" is stored as 12 and read back as "12". Text
        // that is not numeric is kept as text.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DEEP_REPORT' (" + //
                "'CREAT_TIME' INTEGER PRIMARY KEY ," + // 0: creat_time
                "'SPORT_RANK' TEXT," + // 1: sport_rank
                "'ENERGY_DAILY' INTEGER," + // 2: energy_daily
                "'ENERGY_TOTAL' INTEGER," + // 3: energy_total
                "'UNFINISH_DAYS' INTEGER," + // 4: unfinish_days
                "'ENERGY_MAX_DAILY' INTEGER," + // 5: energy_max_daily
                "'SPORT_REPORT' TEXT," + // 6: sport_report
                "'SLEEP_REPORT' TEXT," + // 7: sleep_report
                "'DIET_REPORT' TEXT," + // 8: diet_report
                "'FOOD_SUGGESTION' TEXT);"); // 9: food_suggestion
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEEP_REPORT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DeepReport entity) {
        // The statement is reused across entities, and a null field is skipped below; clearing
        // first makes it bind as NULL instead of keeping the value left from the last entity.
        stmt.clearBindings();
 
        Long creat_time = entity.getCreat_time();
        if (creat_time != null) {
            // The key goes in parameter 1. A null creat_time leaves it NULL, so SQLite assigns a
            // rowid.
            stmt.bindLong(1, creat_time);
        }
 
        String sport_rank = entity.getSport_rank();
        if (sport_rank != null) {
            stmt.bindString(2, sport_rank);
        }
 
        String energy_daily = entity.getEnergy_daily();
        if (energy_daily != null) {
            // Bound as text into an INTEGER column; the affinity rule described at createTable
            // decides whether it is stored as a number or as text.
            stmt.bindString(3, energy_daily);
        }
 
        String energy_total = entity.getEnergy_total();
        if (energy_total != null) {
            stmt.bindString(4, energy_total);
        }
 
        String unfinish_days = entity.getUnfinish_days();
        if (unfinish_days != null) {
            stmt.bindString(5, unfinish_days);
        }
 
        String energy_max_daily = entity.getEnergy_max_daily();
        if (energy_max_daily != null) {
            stmt.bindString(6, energy_max_daily);
        }
 
        String sport_report = entity.getSport_report();
        if (sport_report != null) {
            stmt.bindString(7, sport_report);
        }
 
        String sleep_report = entity.getSleep_report();
        if (sleep_report != null) {
            stmt.bindString(8, sleep_report);
        }
 
        String diet_report = entity.getDiet_report();
        if (diet_report != null) {
            stmt.bindString(9, diet_report);
        }
 
        String food_suggestion = entity.getFood_suggestion();
        if (food_suggestion != null) {
            // Parameter 10 is the last one, and the count here must match the ten columns that
            // createTable declares.
            stmt.bindString(10, food_suggestion);
        }
    }

    /**
     * Gives each entity this DAO's session so it can reach other DAOs through it.
     */
    @Override
    protected void attachEntity(DeepReport entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block; offset is where that block
        // starts in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeepReport readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull so NULL stays null. getString on a value stored as
        // an integer returns its text form, which is how the four numeric columns reach the String
        // fields.
        DeepReport entity = new DeepReport( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // creat_time
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sport_rank
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // energy_daily
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // energy_total
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // unfinish_days
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // energy_max_daily
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sport_report
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sleep_report
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // diet_report
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // food_suggestion
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeepReport entity, int offset) {
        // Refills an existing entity in place, column by column, in the same order as the
        // constructor call above.
        entity.setCreat_time(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSport_rank(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEnergy_daily(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEnergy_total(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnfinish_days(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEnergy_max_daily(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSport_report(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSleep_report(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDiet_report(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFood_suggestion(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DeepReport entity, long rowId) {
        // Writes the SQLite rowid into creat_time because the key column is the rowid; when
        // creat_time was already set, rowId equals that value.
        entity.setCreat_time(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeepReport entity) {
        // Returns null both for a null entity and for one whose creat_time is still unset.
        if(entity != null) {
            return entity.getCreat_time();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows by creat_time.
        return true;
    }
    
}
