/*
 * A custom View that draws a rounded grey box with a bulleted line of text for each string in
 * text_array. onDraw rebuilds the box from the width given at construction and the array length.
 * It strokes the border, fills the background, then draws a dot and the string for each entry,
 * moving down 15 pixels per line.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class _DrawRectangle extends View{
	
	Paint paint = new Paint();
	int width, height;
	Activity activity;
	String[] text_array;	
	int counter = 0;

	public _DrawRectangle(Context context,Activity activity, int height,int width, String[] text_array) {
		super(context);
		this.activity = activity;
		this.height = height;
		this.width = width;
		this.text_array = text_array;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		/* Draw border */
		paint.setColor(Color.parseColor("#B6B6B4"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		// Integer arithmetic: width 1080 gives left 20 and right 1080 minus 40, which is 1040;
		// width 540 gives left 10.
		float left =  20*width/1080;
		float top = 100;
		float right = width - (left*2); 
		
      System.out.println("Right: "+right);
		/* Box height grows by one line per entry; recomputed on every draw */
		counter = 0;
		int count =0;
		// Each entry adds 15, so three strings give a box 45 pixels tall starting at y 100, and an
		// empty array gives zero height.
		for(count =0;count <text_array.length ;count++){
			counter+=15;	
		}			
		
		canvas.drawRoundRect(new RectF(left,top,right,counter+top), 3, 3,paint);
		
		/* Draw background */
		paint.setColor(Color.parseColor("#E5E4E2"));
		paint.setStyle(Paint.Style.FILL);
		// The fill is drawn over the stroked border with the same rectangle, and the paint stays
		// in FILL style for the text.
		canvas.drawRoundRect(new RectF(left,top,right,counter+top), 3, 3,paint);
		
		/* Draw text */
		paint.setColor(Color.BLACK);

		// top moves down 15 per string, matching the box height, so the last line's baseline lands
		// at its bottom edge.
		for(int i=0;i<text_array.length ;i++){
			canvas.drawCircle(10+left, 12+top, 3, paint);
			canvas.drawText(text_array[i], 15+left, 15+top, paint);			
			System.out.println(text_array[i]);
			top+=15;
		}			
		
	}
}
