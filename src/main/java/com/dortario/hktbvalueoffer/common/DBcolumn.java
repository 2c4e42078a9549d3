/*
 * Names the SQLite tables and columns that Database builds its schema from, so table and column
 * names are written once as constants. Column constants are shared between tables; for example
 * created_at is in every table, and json_data is in seven.
 */
package com.dortario.hktbvalueoffer.common;

import android.provider.BaseColumns;

/**
 * Extending BaseColumns brings in _ID, whose value "_id" matches the primary-key column that every
 * CREATE TABLE in Database spells out literally, so inserts using DBcolumn._ID target that column.
 */
public interface DBcolumn extends BaseColumns {
	/**
	 * main_page holds only json_data and created_at besides _id.
	 */
	public static final String TABLE_NAME="main_page";
	public static final String TABLE_NAME_CATEGORY="category_page";
	public static final String TABLE_NAME_NOTIFICATION="notification_status";
	/**
	 * Database seeds this table with one row whose version column is a text string.
	 */
	public static final String TABLE_NAME_APP_VERSION="notification_application_version"; // application version
	public static final String TABLE_NAME_COUPON_DOWNLOAD="coupon_download"; // stores user downloaded coupons,
	public static final String TABLE_NAME_COUPON_REDEEM="coupon_redeem"; // store user redeem coupons,
	public static final String TABLE_NAME_BRAND="brand_page"; // store brand details
	public static final String TABLE_COUPON_DETAILS="coupon_details"; //  coupon details
	public static final String TABLE_COUPON_ADDRESS_DETAILS="coupon_address_details"; //  coupon all shops details
	public static final String TABLE_NAME_CARDBAG="cardbag_page"; // cardbag
	public static final String TABLE_NAME_STREAM="stream_page"; // stream
	public static final String TABLE_NAME_GCM="gcm_notification"; // gcm_regid
	/**
	 * Seeded with one row whose first_time is the text 'true'.
	 */
	public static final String TABLE_NAME_PRIVACY="privacy"; // privacy
	/**
	 * Holds the eight guideline_read_p1..p8 columns, seeded with one row of 'false' values.
	 */
	public static final String TABLE_GUIDELINE="guideline";
	
	// privacy table column
		public static final String first_time="first_time";
	
	// category table columns
	public static final String current_category="current_category";
	/**
	 * Used only by the category table, next to current_category and page_num.
	 */
	public static final String category_type="category_type";
	
	// column name Mainpage
	public static final String json_data="json_data";
	
	/**
	 * Stored as TEXT like every other column, so page numbers are compared as strings in SQL
	 * unless callers cast them.
	 */
	public static final String page_num="page_num";
	
	// notification table column
	public static final String created_at="created_at";
	/**
	 * Shared by the notification, coupon_download and coupon_redeem tables.
	 */
	public static final String user_id="user_id";
	/**
	 * Column of the notification table, which also holds user_id and created_at.
	 */
	public static final String notify_status="notify_status";
	
	// application version
	public static final String version="version";
	
	// coupon download columns
	public static final String coupon_id="coupon_id";
	/**
	 * download_time and redeem_time sit in two otherwise identical tables, each with user_id,
	 * coupon_id and created_at.
	 */
	public static final String download_time="download_time";
	
	// coupon redeem columns
	public static final String redeem_time="redeem_time";
	
	// brand table columns
	public static final String brand_label_id="brand_label_id";
	/**
	 * brand_page pairs this with brand_label_id, json_data and page_num.
	 */
	public static final String brand_type="brand_type";
	
	//coupon details
	public static final String coupon_label_id="coupon_label_id";
	
	//coupon address details
	public static final String coupon_address_label_id="coupon_address_label_id";
	
	// stream_page
	public static final String stream_type="stream_type";
	
	// gcm reg id
	public static final String gcm_regid="gcm_regid";
	
	// guideline
	public static final String guideline_read_p1="guideline_read_p1";
	/**
	 * Like p1, each flag is stored as the text 'true' or 'false', not as a number.
	 */
	public static final String guideline_read_p2="guideline_read_p2";
	public static final String guideline_read_p3="guideline_read_p3";
	public static final String guideline_read_p4="guideline_read_p4";
	public static final String guideline_read_p5="guideline_read_p5";
	public static final String guideline_read_p6="guideline_read_p6";
	public static final String guideline_read_p7="guideline_read_p7";
	public static final String guideline_read_p8="guideline_read_p8";
}
