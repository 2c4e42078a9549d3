/*
 * Creates and versions the app's local SQLite file through SQLiteOpenHelper. onCreate builds
 * fourteen tables from the DBcolumn names, every data column TEXT NOT NULL, and seeds the
 * app-version, privacy and guideline tables with one row each. onUpgrade drops every table and
 * calls onCreate again, so any rise in DATABASE_VERSION discards all stored rows and restores the
 * seed rows.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper 
{
    
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing install opens
	 * the database, which here wipes and rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 30;
	/**
	 * File name of the database, kept in the app's private database directory.
	 */
	private static final String DATABASE_NAME = "hktbo2o.db";
	
    /**
     * Only records name and version; the file is opened, and onCreate or onUpgrade run, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public Database(final Context context) 
    {     	
        super(context, DATABASE_NAME, null, DATABASE_VERSION);   	   
    }

    /**
     * Runs only when the database file does not yet exist; SQLiteOpenHelper wraps it in a
     * transaction, so a failing statement leaves no partial schema.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) 
    {
    	 // Because every column is NOT NULL, an insert that omits json_data or created_at fails
    	 // with a constraint error.
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.json_data + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	
    	 // No uniqueness constraint covers category, type and page, so inserting the same page
    	 // twice keeps both rows unless callers delete first.
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_CATEGORY + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.current_category + " TEXT NOT NULL, "
    			 + DBcolumn.category_type + " TEXT NOT NULL, "
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 
    			 + DBcolumn.page_num + " TEXT NOT NULL, " 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");    
    	
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_NOTIFICATION + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.user_id + " TEXT NOT NULL, "
    			 + DBcolumn.notify_status + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_APP_VERSION + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.version + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 // Same shape as coupon_redeem except for the time column, so a coupon's download and
    	 // redeem are separate rows.
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_COUPON_DOWNLOAD + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.user_id + " TEXT NOT NULL, "
    			 + DBcolumn.coupon_id + " TEXT NOT NULL, "
    			 + DBcolumn.download_time + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_COUPON_REDEEM + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.user_id + " TEXT NOT NULL, "
    			 + DBcolumn.coupon_id + " TEXT NOT NULL, "
    			 + DBcolumn.redeem_time + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_BRAND + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.brand_label_id + " TEXT NOT NULL, "
    			 + DBcolumn.brand_type + " TEXT NOT NULL, "
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 
    			 + DBcolumn.page_num + " TEXT NOT NULL, " 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");  
    	 
    	 // coupon_details and coupon_address_details each hold one label id and a JSON text blob.
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_COUPON_DETAILS + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.coupon_label_id + " TEXT NOT NULL, " 			 
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 			 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");"); 
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_COUPON_ADDRESS_DETAILS + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.coupon_address_label_id + " TEXT NOT NULL, " 			 
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 			 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");"); 
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_CARDBAG + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.current_category + " TEXT NOT NULL, "
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 
    			 + DBcolumn.page_num + " TEXT NOT NULL, " 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");    
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_STREAM + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.stream_type + " TEXT NOT NULL, "
    			 + DBcolumn.json_data + " TEXT NOT NULL, " 
    			 + DBcolumn.page_num + " TEXT NOT NULL, " 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_GCM + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.gcm_regid + " TEXT NOT NULL, "             			 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 db.execSQL("CREATE TABLE " + DBcolumn.TABLE_NAME_PRIVACY + 
                 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.first_time + " TEXT NOT NULL, "             			 
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");");
    	 
    	 // Column order here must match the value order of the seed insert at the end of onCreate.
    	 db.execSQL( "CREATE TABLE " + DBcolumn.TABLE_GUIDELINE +                 
    	 " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                 + DBcolumn.guideline_read_p1 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p2 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p3 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p4 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p5 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p6 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p7 + " TEXT NOT NULL, "
    			 + DBcolumn.guideline_read_p8 + " TEXT NOT NULL, "
                 + DBcolumn.created_at + " TEXT NOT NULL" + ");"); 
    	 
    	 // fixed creation timestamp for the seed rows
         String DateToStr = "2014-01-01 00:00:00";
         
    	 // _id is given explicitly as 1, so the seed row has a known key; the version is stored as
    	 // the string '1.3'.
    	 db.execSQL("INSERT INTO " + DBcolumn.TABLE_NAME_APP_VERSION + " (" + DBcolumn._ID + ", " + 
                 DBcolumn.version + ", " + 
                 DBcolumn.created_at + ") VALUES " +
                 "(" + 1 + ", '"+ "1.3" + "', '"+ DateToStr +"')"
                 	);	
    	 
    	 // The privacy row starts with first_time as the text 'true'.
    	 db.execSQL("INSERT INTO " + DBcolumn.TABLE_NAME_PRIVACY + " (" + DBcolumn._ID + ", " + 
                 DBcolumn.first_time + ", " + 
                 DBcolumn.created_at + ") VALUES " +
                 "(" + 1 + ", '"+ "true" + "', '"+ DateToStr +"')"
                 	);	
    	 
    	 // The eight 'false' values line up with guideline_read_p1 through p8 in the order listed.
    	 db.execSQL("INSERT INTO " + DBcolumn.TABLE_GUIDELINE + " (" + DBcolumn._ID + ", " + 
    			 DBcolumn.guideline_read_p1 + ", " +
    			 DBcolumn.guideline_read_p2 + ", " +
    			 DBcolumn.guideline_read_p3 + ", " +
    			 DBcolumn.guideline_read_p4 + ", " +
    			 DBcolumn.guideline_read_p5 + ", " +
    			 DBcolumn.guideline_read_p6 + ", " +
    			 DBcolumn.guideline_read_p7 + ", " +
    			 DBcolumn.guideline_read_p8 + ", " +
                 DBcolumn.created_at + ") VALUES " +
                 "(" + 1 + ", '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ "false" + "', '"+ DateToStr +"')"
                 	);	
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade takes the same drop-and-recreate path.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db,
                          final int oldVersion,
                          final int newVersion) 
    {
    	   	
    	// IF EXISTS keeps the drop from failing when a table was never created under an older
    	// schema.
    	db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME + "'"); 
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_CATEGORY + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_NOTIFICATION + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_APP_VERSION + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_COUPON_DOWNLOAD + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_COUPON_REDEEM + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_BRAND + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_COUPON_DETAILS + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_COUPON_ADDRESS_DETAILS + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_CARDBAG + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_STREAM + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_GCM + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_NAME_PRIVACY + "'");
        db.execSQL("DROP TABLE IF EXISTS " + "'" +  DBcolumn.TABLE_GUIDELINE + "'");
        // Recreates the schema and re-inserts the seed rows, so first_time returns to 'true' and
        // the guideline flags to 'false'.
        this.onCreate(db);
    }
}
