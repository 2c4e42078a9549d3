/*
 * Shows the shop addresses for one offer as a list inside a nested tab activity group. onCreate
 * reads the address list, section number, sub-banner path and description from the launching
 * intent. It scales the header, footer and shadow images to the screen width and fills the list
 * through AddressListAdapter. Tapping a row pushes a map screen onto the parent MainActivityGroup
 * stack. The banner is fetched by updateImageTask, which reads the head of addressimagelist and
 * tries the LRU cache, then a file on external storage, then the network; onPostExecute removes
 * that head, shows and caches the bitmap, and starts another task while entries remain.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.common.GetDeviceDetails;
import com.dortario.hktbvalueoffer.common.Globals;
import com.dortario.hktbvalueoffer.common.WriteImageToFile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddressActivity extends Activity {
	
	/**
	 * Section number from the intent; values 1 to 6 each pick the matching footer_bg drawable for
	 * the tab bar.
	 */
	private int qs_value;
	private ListView address_list;
	private ArrayList<HashMap<String, String>> brand_arraylist;
	private AddressListAdapter adapter;
	private String pt="";
	private String sub_banner="";
	private String description="";
	private int width = 0;
	private boolean end_of_list = false;
	/**
	 * Set by onStop, and by onPause when a task exists; onResume reads it to decide whether to
	 * restart the banner download.
	 */
	private boolean address_process_stopped = false;
	public Context mContext;
	/**
	 * Static and shared by every instance; it is taken from GlobalResources in onCreate, so the
	 * static cache helpers below need onCreate to have run first.
	 */
	public static LruCache<String, Bitmap> addressListImageCache;
	private LayoutHolder holder;
	private Drawable bd;
	private AsyncTask<String, Void, Bitmap> downloadImageTask;
	/**
	 * Queue of banner requests, each a map with image_path, targeted_width and targeted_height
	 * stored as strings; the task reads the head and onPostExecute removes it.
	 */
	private ArrayList<HashMap<String, String>> addressimagelist;
	private InputStream isImage;
	private static NetworkConnection nc;
	/**
	 * Set once in onCreate; it decides whether the task may go to the network and whether the
	 * sample banner is shown.
	 */
	private static Boolean connected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The view is inflated through the parent's inflater because this activity runs inside an
		// activity group.
		LayoutInflater mInflater = LayoutInflater.from(this.getParent());
		View viewToLoad = mInflater.inflate(R.layout.activity_address, null);
		this.setContentView(viewToLoad);
				
		// Any shared HTTP client held in Globals has its connection manager shut down before this
		// screen loads.
		if (Globals.client != null) // If current HttpClient != null 
		{
			Globals.client.getConnectionManager().shutdown();
		}
		
		mContext=this;
		
		width=GetDeviceDetails.getDeviceWidth(this); 
		holder=new LayoutHolder();
		holder.thumbnail = (ImageView) findViewById(R.id.address_imageView1);
		addressimagelist=new ArrayList<HashMap<String, String>>();
		addressListImageCache=GlobalResources.getInstance().getResourceAddressListImageCache();
		nc = new NetworkConnection(this);
		connected = nc.isConnectingToInternet();
		
		//Show the data (banner,brand_array_list,qs_value) passed in the intent
		brand_arraylist=(ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("BRAND_ARRAY_LIST");
		qs_value=getIntent().getIntExtra("QS_VALUE", 0);
		sub_banner=getIntent().getExtras().getString("SUB_BANNER");
		description=getIntent().getExtras().getString("DESCRIPTION");
		
		// A given sub-banner path is queued here; the task that fetches it is only started further
		// down, when the address list is non-empty.
		if(sub_banner!=""){
			getBannerImage(sub_banner);
		}

		//To get pt value
		pt=GetDeviceDetails.getApiPt(this);


		//Resize the image to fit into different mobile phone to the same size
		TabWidget tabHost=(TabWidget)((TabActivity) this.getParent().getParent()).findViewById(android.R.id.tabs);

		if(qs_value==1){

			bd=getResources().getDrawable(R.drawable.footer_bg_1);

		}else if(qs_value==2){

			bd=getResources().getDrawable(R.drawable.footer_bg_2);

		}else if(qs_value==3){

			bd=getResources().getDrawable(R.drawable.footer_bg_3);

		}else if(qs_value==4){

			bd=getResources().getDrawable(R.drawable.footer_bg_4);

		}else if(qs_value==5){

			bd=getResources().getDrawable(R.drawable.footer_bg_5);

		}else if(qs_value==6){

			bd=getResources().getDrawable(R.drawable.footer_bg_6);

		}

		// Footer height keeps a 1080:166 ratio to the screen width, e.g. 720 px wide gives 110.66,
		// truncated to 110 px.
		double image_footer_height=(double)width*166/1080;
		int image_footer_width=width;
		Drawable draw_bg=resize(bd,(int)image_footer_height,image_footer_width);
		
		tabHost.setBackgroundDrawable(draw_bg);
		address_list=(ListView)findViewById(R.id.address_list);

		layoutBeforeLoadData();

		final ImageView backButton = (ImageView)findViewById(R.id.address_back_to_main);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				MainActivityGroup activityStack = (MainActivityGroup) getParent();
				activityStack.pop();

			}
		});
		
		// A non-empty list gets the adapter, click handler, divider and banner task; a null or
		// empty list shows the empty-state layout instead and hides the list.
		if(brand_arraylist!=null&&brand_arraylist.size()!=0){
				adapter=new AddressListAdapter(getParent(),brand_arraylist);
				address_list.setAdapter(adapter);
				address_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parentview, View childview,
							int position, long id) {
						
						//Record User Action
						HashMap<String,String> address_item = new HashMap<String,String>();
						address_item.put("Category", "addressscreen");
						address_item.put("Action", "item_press");
						address_item.put("Label", "address_itempress_1");
						address_item.put("oid",null);
						
						MobclickAgent.onEvent(AddressActivity.this, "address_item_press",address_item);
						
						//Map
						String latitude = brand_arraylist.get(position).get("shop_latitude");
						String longitude = brand_arraylist.get(position).get("shop_longitude");
						String shop_address = brand_arraylist.get(position).get("shop_address");
						Intent newIntent = new Intent(AddressActivity.this.getParent(),LocationActivity.class);
						newIntent.putExtra("LATITUDE",latitude);
						newIntent.putExtra("LONGITUDE",longitude);
						newIntent.putExtra("SHOP_ADDRESS", shop_address);
						newIntent.putExtra("ACTIVITY", "MAIN");
						
						MainActivityGroup activityStack = (MainActivityGroup) getParent();
						// A random string is used as the key under which the new screen is pushed
						// onto the group stack.
						String output = Globals.genRandomString();
						activityStack.push(output, newIntent);
					}


				});
				
				Drawable line = getResources().getDrawable(R.drawable.dotted_3);
		        address_list.setDivider(line);
				
				// If no banner was queued, the task finds an empty list and returns null, and
				// nothing follows.
				downloadImageTask=new updateImageTask(mContext);
				downloadImageTask.execute();
				
		}else{
				
				RelativeLayout address_empty_list=(RelativeLayout)findViewById(R.id.address_list_empty);
				address_empty_list.setVisibility(View.VISIBLE);
				address_list.setVisibility(View.GONE);
		}

		
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void layoutBeforeLoadData(){

		BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.header_bg_0);
		// The product is computed in int before the float conversion, e.g. 720*178/1080 gives 118,
		// not 118.67.
		float banner_height=width*178/1080;
		float banner_width=width;
		Drawable banner_drawable=resize(getResources().getDrawable(R.drawable.header_bg_0),(int)banner_height,(int)banner_width);		

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.address_header_title);
		rl.setBackgroundDrawable(banner_drawable);

		rl.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tourism-portal.example/login.html"));
				startActivity(browserIntent);
			}

		});
		
		int height=GetDeviceDetails.getDeviceHeight(this);
		// This local shadows the field with the same value, so the calculations below use the
		// fresh screen width.
		int width=GetDeviceDetails.getDeviceWidth(this);

		// The sample banner is a placeholder sized to 978/1080 of the width and 246/1920 of the
		// height, e.g. 978x246 on a 1080x1920 screen; a downloaded banner later replaces it
		// through holder.thumbnail.
		if(sub_banner.equals("")||connected){
			ImageView image = (ImageView) findViewById(R.id.address_imageView1);
			double newMainMenuWidth=(double)width*978/1080;
			double newMainMenuHeight=(double)height*246/1920;
			Drawable resizedMainMenu=resize(getResources().getDrawable(R.drawable.banner_sample),(int)newMainMenuHeight,(int)newMainMenuWidth);
			image.setImageDrawable(resizedMainMenu);
		}
		
		ImageView location_img= (ImageView) findViewById(R.id.addresslocationimg);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) location_img.getLayoutParams();
		// The location icon's top margin uses the same height fraction as the banner, so the icon
		// lines up with the banner's bottom edge.
		double image_margin_top=(double)height*246/1920;
		int image_margin_right=(int)this.getResources().getDimension(R.dimen.brand_activity_location_image_right);
		lp.setMargins(0,(int)image_margin_top, image_margin_right, 0);
		location_img.setLayoutParams(lp);

		
		//Resize Shadow Image
		double shadow_height=(double)width*37/1080;
		double shadow_width=width;
		Drawable resizedShadow=resize(getResources().getDrawable(R.drawable.footer_bg_shadow),(int)shadow_height,(int)shadow_width);
		ImageView img=(ImageView)findViewById(R.id.address_bg_shadow);
		img.setImageDrawable(resizedShadow);
		
		//Introduction text, hidden when there is none
		String intro = this.description;
		// A null or empty description hides the whole introduction block.
		if ((intro == null) || (intro.equals("")))
		{
			RelativeLayout intro_rl = (RelativeLayout)findViewById(R.id.address_introduction);
			intro_rl.setVisibility(View.GONE);
		}
		else
		{
			TextView intro_tv = (TextView)findViewById(R.id.address_introduction_area);
			intro_tv.setText(intro);
		}
		

	}
	
	
	//Queue the banner image with its target size for the download task
	private void getBannerImage(String image_path){

		int height=GetDeviceDetails.getDeviceHeight(this);
		int width=GetDeviceDetails.getDeviceWidth(this);

		double targeted_height=(double)height*246/1920;
		double targeted_width=(double)width*978/1080;
		

		HashMap<String,String> hm=new HashMap<String,String>();
		hm.put("image_path", image_path);
		hm.put("targeted_width",""+targeted_width+"");
		hm.put("targeted_height", ""+targeted_height+"");
		addressimagelist.add(hm);

	}

	/**
	 * Holds the banner ImageView that onPostExecute fills.
	 */
	private static class LayoutHolder{

		public ImageView thumbnail;

	}

	/**
	 * Each task handles only the head entry of the queue, and the context must be an
	 * AddressActivity because it is cast to one.
	 */
	private class updateImageTask extends AsyncTask<String, Void,Bitmap> {

		private Context context;

		private updateImageTask(Context mcontext){

			this.context=mcontext;

		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap resized_img=null;

			if (((AddressActivity)context).addressimagelist.size() == 0) 
			{
				return null;
			}
			
			// The head is only read here; it is removed on the UI thread in onPostExecute, so a
			// cancelled task leaves it in place.
			HashMap<String,String> hm=((AddressActivity)context).addressimagelist.get(0);

			String targeted_width_str=hm.get("targeted_width");
			String targeted_height_str=hm.get("targeted_height");
			double targeted_width=Double.parseDouble(targeted_width_str);
			double targeted_height=Double.parseDouble(targeted_height_str);
			String imagePath = hm.get("image_path");
			
			if ((imagePath == null) || imagePath.equals(""))
			{
				return null;
			}
			System.out.println("Image Path in Address Activity:" + imagePath);
			
			Bitmap icon = getBitmapFromMemCache(imagePath);
			
			if (icon != null) //Obtained image from LRU (Memory)
			{
				System.out.println("Obtained From Cache....");
				// A cache hit is scaled to the target size without filtering.
				resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width,(int)targeted_height, false);
			}
			else //Obtained image from Local or Online
			{
				String full_image_path = imagePath;
				int lastStroke =full_image_path.lastIndexOf("/");
				String file_name =full_image_path.substring(lastStroke+1);
				File path = Environment.getExternalStorageDirectory();
				
				// The local copy is looked up in the external storage root under the last path
				// segment with "123" appended, e.g. ".../img/a.jpg" becomes "a.jpg123".
				File imagefile = new File(path,file_name+"123");
				try
				{
					
					// A missing file falls into the FileNotFoundException branch, and other read
					// or decode errors end in the catches below, which leave the result null.
					FileInputStream fis = new FileInputStream(imagefile);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
					resized_img = Bitmap.createScaledBitmap(bitmap, (int)targeted_width,(int)targeted_height, false);
					System.out.println("Get Image From Local!");
				}
				catch (FileNotFoundException fnfe)
				{
					fnfe.printStackTrace();
					System.out.println("File Not Found Exception....");
					// The network is tried only when a connection was detected in onCreate.
					if ((resized_img == null && icon == null) && connected)
					{
						System.out.println("Obtained From Online....");
						InputStream instream = null;
					
						try
						{
							HttpGet httprequest = new HttpGet(imagePath);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse response = httpclient.execute(httprequest);
							HttpEntity entity = response.getEntity();
							// BufferedHttpEntity reads the body into memory, so the stream can
							// still be read after the client is shut down on the next lines.
							BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
							instream = bufHttpEntity.getContent();
							httpclient.getConnectionManager().shutdown();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						if (instream != null)
						{
							icon = BitmapFactory.decodeStream(instream);
							if (icon != null)
							{
								resized_img = Bitmap.createScaledBitmap(icon, (int)targeted_width,(int)targeted_height, false);
							}
						}	
					}
					else //Download Image Failed
					{
						fnfe.printStackTrace();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}

			// Null when the image came from nowhere; onPostExecute then only dequeues the entry.
			return resized_img;
		}
		
		@Override
		protected void onPostExecute(Bitmap d){
	
			// The head is removed whether or not a bitmap came back, so a failed image is not
			// retried by the chain.
			if (((AddressActivity)context).addressimagelist.size() > 0)
			{
				HashMap<String, String> hm = ((AddressActivity)context).addressimagelist.get(0);
				((AddressActivity)context).addressimagelist.remove(0);
				
				String imagePath = hm.get("image_path");
				if ( d != null)
				{
					holder.thumbnail.setImageBitmap(d);
					// A successful result is cached under the original path and handed to
					// WriteImageToFile with the "address" tag.
					addBitmapToMemoryCache(imagePath, d);
					WriteImageToFile witf=new WriteImageToFile(imagePath, d, "address", context);
					witf.execute();
				}
			}

			// Entries that remain are handled one at a time by chaining a new task.
			if ( ((AddressActivity)context).addressimagelist.size() > 0)
			{
				downloadImageTask = new updateImageTask(context);
				downloadImageTask.execute();
			}			
		}

		
	}
	
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
		// Only the first bitmap for a key is kept; later puts for the same key are ignored.
		if (key != null && bitmap != null)
		{
			if (getBitmapFromMemCache(key) == null)
			{
				addressListImageCache.put(key, bitmap);
			}
		}
	}
	
	public static Bitmap getBitmapFromMemCache(String key)
	{
		if (key == null) return null;
		
		return addressListImageCache.get(key);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		address_process_stopped = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onPause cancels the task, and a cancelled task skips onPostExecute, so its entry stays
		// at the head. This restart then retries that same image after the activity was paused.
		if ((address_process_stopped) && (addressimagelist.size() > 0))
		{
			downloadImageTask=new updateImageTask(mContext);
			downloadImageTask.execute();
		}
		
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (downloadImageTask != null)
		{
			// Cancelling with interrupt means onPostExecute does not run, so the queue head stays
			// for onResume.
			downloadImageTask.cancel( true );
			address_process_stopped = true;
		}
		
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (downloadImageTask != null)
		{
			// Stops a running banner download when the activity is destroyed.
			downloadImageTask.cancel( true );
		}
	}
	
	
	
	//Resize Image
	private Drawable resize (Drawable image,int height, int width){

		// The drawable must be a BitmapDrawable; note that height comes before width here, while
		// createScaledBitmap takes width first.
		Bitmap bitmapOrg=((BitmapDrawable)image).getBitmap();

		Bitmap bitmapResized=Bitmap.createScaledBitmap(bitmapOrg, width, height, false);

		return new BitmapDrawable(getResources(), bitmapResized);

	}
	
	
}
