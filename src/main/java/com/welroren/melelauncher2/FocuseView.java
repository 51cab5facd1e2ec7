/*
 * Draws a glowing white rectangle outline on a transparent surface kept above the window, and
 * slides it towards a destination rectangle in five frames on a background thread. The current and
 * destination rectangles, stored as left, top, right and bottom, are static, as is the surface
 * flag, so all instances share them. The current rectangle is restored from the "surfaceviewdata"
 * preferences when a view is built, drawn when the surface is created and saved when it is
 * destroyed. Callers set a destination, optionally a listener, and then call startMv.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FocuseView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks; drawing threads start only while it is true, and
	 * the move loop stops when it turns false.
	 */
	private static boolean is_surface_on=false;
	
	private static float[] current_location=new float[4];
	private static float[] dest_location=new float[4];
	private Context mContext;
	private Listener mListener;
	public FocuseView(Context context) {
		super(context);
		mContext=context;
		// Placing the surface on top with a translucent format lets the cleared pixels show the
		// views below.
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
		SharedPreferences mShared=mContext.getSharedPreferences("surfaceviewdata", Context.MODE_PRIVATE);
		current_location[0]=mShared.getFloat("x1", 0);
		current_location[1]=mShared.getFloat("y1", 0);
		current_location[2]=mShared.getFloat("x2", 0);
		current_location[3]=mShared.getFloat("y2", 0);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, 
			int width, int height) {
	  
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	  is_surface_on=true;
	  this.holder=holder;
	  Log.i("bssss","the surface created");
	  initView();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	  is_surface_on=false;
	  saveSurfState();
	}
	
	public synchronized void setDest(float x1,float y1,float x2, float y2) {
		dest_location[0] = x1;
	    dest_location[1] = y1; 
	    dest_location[2] = x2;
	    dest_location[3] = y2;
	}
	
	public synchronized void setCurrent(float x1,float y1,float x2, float y2) {
	    current_location[0] = x1;
	    current_location[1] = y1; 
	    current_location[2] = x2;
	    current_location[3] = y2;
	}

	/**
	 * Does nothing if the surface is absent or the current rectangle already equals the
	 * destination; in the latter case the listener is not called.
	 */
	public void startMv() {
		if(is_surface_on){
		new Thread() {
        	public void run() {
        		Canvas canvas = null;
        		if(!ifMvFinish()){
        		int count=0;
        		// move towards the destination in 5 steps
        		while(is_surface_on && count<5){  
        			try{
        				synchronized (holder) {
        					canvas = holder.
        							lockCanvas();
        					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
        					RectF rect=new RectF();
        					// Each frame moves each edge by 1/(5-count) of its remaining distance,
        					// so the steps are equal and the fifth covers all that remains: a left
        					// edge going from 0 to 100 passes 20, 40, 60, 80 and 100.
        					rect.left = (dest_location[0] - current_location[0]) * (1.0f / (5-count)) + current_location[0];
        					rect.top = (dest_location[1] - current_location[1]) * (1.0f / (5-count)) + current_location[1];
        					rect.right = (dest_location[2] - current_location[2]) * (1.0f / (5-count)) + current_location[2];
        					rect.bottom = (dest_location[3] - current_location[3]) * (1.0f / (5-count)) + current_location[3];
        					Paint p = new Paint();  
        					p.setStyle(Paint.Style.STROKE); 
        					p.setStrokeWidth(10);
        					p.setAntiAlias(true);
        					p.setColor(Color.WHITE);
        					p.setShadowLayer(15,0,0,Color.WHITE);
                    		canvas.drawRect(rect,p);
                    		// Clearing inside the rectangle after drawing removes the inner half
                    		// of the stroke and any glow inside, leaving only the border outside
                    		// it.
                    		canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
            				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
                    		current_location[0] = rect.left;
                    		current_location[1] = rect.top;
                    		current_location[2] = rect.right;
                    		current_location[3] = rect.bottom;
                    		count++;
                    		Log.i("bsssss","the rect is "+dest_location[0]+";"+dest_location[1]+";"+dest_location[2]+";"+dest_location[3]);  
                    		holder.unlockCanvasAndPost(canvas);  
                    		canvas=null;
        					// The sleep holds the holder lock, so another drawing thread waits
        					// through these pauses between frames.
        					sleep(10);
        				}
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
        			finally{
        				if (canvas != null){
        					holder.unlockCanvasAndPost(canvas);
        				}
        			}
        		}
        		// The listener runs on this background thread, not on the UI thread.
        		if(ifMvFinish()&&mListener!=null){
        			mListener.onMvFinish();
        		}
        		}
        	}
        }.start();		
		}
	}
	
	/**
	 * Grows or shrinks the current rectangle about its centre: with factor 1.2 and width 100, each
	 * side moves out by 10, giving width 120. The listener is cleared first so that a scale does
	 * not fire the callback of an earlier move.
	 */
	public void startScale(float factor)
	{
		float width = current_location[2]-current_location[0];
		float high = current_location[3]-current_location[1];
		float x1 = current_location[0]-(factor-1)*width/2;
		float y1 = current_location[1]-(factor-1)*high/2;
		float x2 = current_location[2]+(factor-1)*width/2;
		float y2 = current_location[3]+(factor-1)*high/2;
		setDest(x1,y1,x2,y2);
		setListener(null);
		startMv();
	}
	
	public synchronized void setListener(Listener listener) {
		mListener=listener;
	}
	
	public synchronized boolean ifMvFinish(){
		boolean ret=true;
		for(int i=0;i<4;i++)
		{
			// Exact float comparison, so any edge that differs by any amount counts as unfinished.
			if(current_location[i]!=dest_location[i]) {
				ret=false;
				break;
			}
		}
		return ret;
	}
	
	public void saveSurfState(){
		SharedPreferences mShared=mContext.getSharedPreferences("surfaceviewdata", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mShared.edit();
		editor.putFloat("x1", current_location[0]);
		editor.putFloat("y1", current_location[1]);
		editor.putFloat("x2", current_location[2]);
		editor.putFloat("y2", current_location[3]);
		editor.commit();
	}

	/**
	 * Redraws the current rectangle once, without moving it, so the frame reappears where it was
	 * saved.
	 */
	public void initView() {
		if(is_surface_on){
		new Thread() {
        	public void run() {
        		Canvas canvas = null;
        		try{
        			synchronized (holder) {
        				canvas = holder.
            					lockCanvas();
                		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
                		RectF rect=new RectF();
                		rect.left = current_location[0];
                		rect.top = current_location[1];
                		rect.right = current_location[2];
                		rect.bottom = current_location[3];
                		Paint p = new Paint();  
                		p.setStyle(Paint.Style.STROKE); 
                		p.setStrokeWidth(10);
                		p.setAntiAlias(true);
                		p.setColor(Color.WHITE);
                		p.setShadowLayer(15,0,0,Color.WHITE);
                		canvas.drawRect(rect,p);	
                		canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
                		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  
                		holder.unlockCanvasAndPost(canvas);  
                	}
        		}
        		catch (Exception e){
        			e.printStackTrace();
        		}
        	}
		
        }.start();
		}
	}

	public interface Listener {
		public void onMvFinish();
	}
}
