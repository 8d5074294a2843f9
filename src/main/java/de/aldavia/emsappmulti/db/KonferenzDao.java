/*
 * Maps Konferenz entities to and from the KONFERENZ table. createTable and dropTable manage the
 * schema, bindValues writes an entity into a prepared statement with 1-based parameters, and both
 * readEntity methods read it back from a cursor with 0-based columns shifted by an offset. The
 * column order is shared by the CREATE statement, bindValues, both readers and Properties, so a
 * change must be made in all of them. Booleans are stored as 0 or 1 integers, dates as epoch
 * milliseconds, and attachEntity gives each attached entity this DAO's session.
 */
package de.aldavia.emsappmulti.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "KONFERENZ".*/
public class KonferenzDao extends AbstractDao<Konferenz, Long> {

    public static final String TABLENAME = "KONFERENZ";

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity then hands null to entities.
     */
    private DaoSession daoSession;

    public KonferenzDao(DaoConfig config) {
        super(config);
    }
    
    public KonferenzDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
     * against an existing table does nothing instead of failing. Only NAME, BASE_URL, ACTIVE and
     * ENABLED are NOT NULL, matching the fields bindValues binds without a null check.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'KONFERENZ' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'BASE_URL' TEXT NOT NULL ," + // 2: baseUrl
                "'ACTIVE' INTEGER NOT NULL ," + // 3: active
                "'ENABLED' INTEGER NOT NULL ," + // 4: enabled
                "'LAST_CHECKED' INTEGER," + // 5: lastChecked
                "'FEAT_DOCS' INTEGER," + // 6: featDocs
                "'FEAT_MY_CONTACTS' INTEGER," + // 7: featMyContacts
                "'FEAT_NEWS' INTEGER," + // 8: featNews
                "'FEAT_POI' INTEGER," + // 9: featPOI
                "'ACCOUNT' TEXT," + // 10: account
                "'LOGGED_IN' INTEGER," + // 11: loggedIn
                "'PASSWORD' TEXT," + // 12: password
                "'IMPRESSUM' TEXT," + // 13: impressum
                "'STARTSEITE' TEXT," + // 14: startseite
                "'THEME' TEXT," + // 15: theme
                "'USER_DATA' TEXT);"); // 16: userData
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // For example ifExists true yields DROP TABLE IF EXISTS 'KONFERENZ', which does not fail
        // when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'KONFERENZ'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Konferenz entity) {
        // The statement is reused across entities, so bindings are cleared first; any parameter
        // skipped below for a null value then stays unbound and is written as NULL instead of
        // keeping the previous entity's value.
        stmt.clearBindings();
 
        // A null id is left unbound, so on insert the INTEGER PRIMARY KEY column gets a new row
        // id, which updateKeyAfterInsert copies back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Name and base URL are bound without a null check; SQLiteStatement.bindString rejects
        // null, so both must be set before saving.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getBaseUrl());
        // Primitive booleans always become 1 or 0; readEntity maps any nonzero value back to true.
        stmt.bindLong(4, entity.getActive()? 1L: 0L);
        stmt.bindLong(5, entity.getEnabled()? 1L: 0L);
 
        java.util.Date lastChecked = entity.getLastChecked();
        if (lastChecked != null) {
            // The date is stored as milliseconds since the epoch, and readEntity rebuilds it with
            // new Date(long), so the exact instant round-trips.
            stmt.bindLong(6, lastChecked.getTime());
        }
 
        // Each boxed Boolean has three states: null leaves the column NULL, true writes 1, false
        // writes 0; the readers restore null through isNull.
        Boolean featDocs = entity.getFeatDocs();
        if (featDocs != null) {
            stmt.bindLong(7, featDocs ? 1L: 0L);
        }
 
        Boolean featMyContacts = entity.getFeatMyContacts();
        if (featMyContacts != null) {
            stmt.bindLong(8, featMyContacts ? 1L: 0L);
        }
 
        Boolean featNews = entity.getFeatNews();
        if (featNews != null) {
            stmt.bindLong(9, featNews ? 1L: 0L);
        }
 
        Boolean featPOI = entity.getFeatPOI();
        if (featPOI != null) {
            stmt.bindLong(10, featPOI ? 1L: 0L);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(11, account);
        }
 
        Boolean loggedIn = entity.getLoggedIn();
        if (loggedIn != null) {
            stmt.bindLong(12, loggedIn ? 1L: 0L);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(13, password);
        }
 
        String impressum = entity.getImpressum();
        if (impressum != null) {
            stmt.bindString(14, impressum);
        }
 
        String startseite = entity.getStartseite();
        if (startseite != null) {
            stmt.bindString(15, startseite);
        }
 
        String theme = entity.getTheme();
        if (theme != null) {
            stmt.bindString(16, theme);
        }
 
        String userData = entity.getUserData();
        if (userData != null) {
            stmt.bindString(17, userData);
        }
    }

    @Override
    protected void attachEntity(Konferenz entity) {
        // The base class is called first, and the session is then set on the entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of the entity's block; a NULL there gives a null
        // key, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Konferenz readEntity(Cursor cursor, int offset) {
        // The offset lets this read rows whose Konferenz columns do not start at column 0; with
        // offset 5, for example, name comes from column 6 and userData from column 21.
        Konferenz entity = new Konferenz( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.getString(offset + 2), // baseUrl
            cursor.getShort(offset + 3) != 0, // active
            cursor.getShort(offset + 4) != 0, // enabled
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // lastChecked
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // featDocs
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // featMyContacts
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // featNews
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // featPOI
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // account
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // loggedIn
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // password
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // impressum
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // startseite
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // theme
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // userData
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Konferenz entity, int offset) {
        // Overwrites every field of the given instance with the same column mapping as the
        // constructor path, so no field keeps an earlier value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setBaseUrl(cursor.getString(offset + 2));
        entity.setActive(cursor.getShort(offset + 3) != 0);
        entity.setEnabled(cursor.getShort(offset + 4) != 0);
        entity.setLastChecked(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setFeatDocs(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setFeatMyContacts(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setFeatNews(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setFeatPOI(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setAccount(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLoggedIn(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setPassword(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setImpressum(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStartseite(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTheme(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setUserData(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Konferenz entity, long rowId) {
        // The row id returned by the insert becomes the entity's key, so later updates and deletes
        // on this object address the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Konferenz entity) {
        // A null entity yields a null key rather than a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows existing rows to be updated in place by their key.
        return true;
    }
    
    /**
     * Each Property's first argument is its column position, matching the cursor offsets in
     * readEntity; only Id is flagged as primary key, and the last argument is the column name used
     * when building queries.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property BaseUrl = new Property(2, String.class, "baseUrl", false, "BASE_URL");
        public final static Property Active = new Property(3, boolean.class, "active", false, "ACTIVE");
        public final static Property Enabled = new Property(4, boolean.class, "enabled", false, "ENABLED");
        public final static Property LastChecked = new Property(5, java.util.Date.class, "lastChecked", false, "LAST_CHECKED");
        public final static Property FeatDocs = new Property(6, Boolean.class, "featDocs", false, "FEAT_DOCS");
        public final static Property FeatMyContacts = new Property(7, Boolean.class, "featMyContacts", false, "FEAT_MY_CONTACTS");
        public final static Property FeatNews = new Property(8, Boolean.class, "featNews", false, "FEAT_NEWS");
        public final static Property FeatPOI = new Property(9, Boolean.class, "featPOI", false, "FEAT_POI");
        public final static Property Account = new Property(10, String.class, "account", false, "ACCOUNT");
        public final static Property LoggedIn = new Property(11, Boolean.class, "loggedIn", false, "LOGGED_IN");
        public final static Property Password = new Property(12, String.class, "password", false, "PASSWORD");
        public final static Property Impressum = new Property(13, String.class, "impressum", false, "IMPRESSUM");
        public final static Property Startseite = new Property(14, String.class, "startseite", false, "STARTSEITE");
        public final static Property Theme = new Property(15, String.class, "theme", false, "THEME");
        public final static Property UserData = new Property(16, String.class, "userData", false, "USER_DATA");
    };

}
