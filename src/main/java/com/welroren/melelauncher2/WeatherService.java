/*
 * Keeps a city and its weather code in the "weather" shared preferences and fetches the Yahoo
 * forecast RSS for that code on background threads. It hands today's low, high and condition code
 * to a single Callback. updateCurrentCity resolves the city, by IP lookup when autogetcity is on,
 * stores it with setCity and then calls updateWeather, which caches each forecast element as
 * weather0, weather1 and so on. The cached entries are broadcast as WEATHER_RESPONSE after each
 * fetch and whenever a WEATHER_QUERY arrives, and they serve as the fallback when a fetch returns
 * nothing.
 */
package com.welroren.melelauncher2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherService extends Service
{
	/**
	 * Set through setCallback. Both worker threads call it without a null check, so it should be
	 * set before an update runs.
	 */
	private Callback m_callback;
	private final IBinder mBinder = new WeatherBinder();
	private String citycode = null;
	private String mcity = null;
	private boolean autogetcity;
    private final String WeatherUri = "http://xml.weather.yahoo.com/forecastrss/";
    
	/**
	 * Lets bound clients reach the service instance to set the callback, change the city or
	 * request an update.
	 */
	public class WeatherBinder extends Binder
	{
		WeatherService getService()
		{
			return WeatherService.this; 
		}
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		updateCurrentCity();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand and refreshes the city again.
		return START_STICKY;
	}
	
	 private BroadcastReceiver weather_broadcast = new BroadcastReceiver()
	    {
	      @Override
	      public void onReceive(Context context, Intent intent) 
	      {
	    	 if(intent.getAction().equals("com.welroren.WEATHER_QUERY"))
	    	 {
	    		Log.i("bssss", "received query weather broadcast");
	    		Intent intent1 = new Intent();
			    intent1.setAction("com.welroren.WEATHER_RESPONSE");
			    intent1.putExtra("city", mcity);
			   
			    String weather_forecast = null;
			    int findcount = 0;
			    SharedPreferences mshared = WeatherService.this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
			
			    // Reads weather0, weather1 and so on until the first missing key, so the reply
			    // carries every cached forecast up to any gap. With nothing cached, it carries
			    // only the city.
			    while ((weather_forecast = mshared.getString("weather"+ findcount, null)) != null) 
			    {  
			        intent1.putExtra("weather" + findcount, weather_forecast );
			        findcount++;
			    }
			    WeatherService.this.sendBroadcast(intent1);
	    	 }
	      };
	    };
      
    
    @Override
	public void onDestroy() 
	{
    	unregisterReceiver(weather_broadcast);
	}
	@Override
	public void onCreate() 
	{
		SharedPreferences m_shared = WeatherService.this.getSharedPreferences("weather", Context.MODE_PRIVATE);
		citycode = m_shared.getString("citycode", null);
		mcity = m_shared.getString("cityname", null);
	    
		IntentFilter mFilter = new IntentFilter("com.welroren.WEATHER_QUERY");
		registerReceiver(weather_broadcast,mFilter);
	}
	
	public void updateWeather()
	{
		new Thread() 
		{  
			   public void run()
			   {
				   try
				   {
					   // Locking the service serializes concurrent updateWeather threads, so two
					   // fetches never write the cached entries at the same time.
					   synchronized(WeatherService.this)
					   {
								String weatherUrl = null;
								// With no city code, nothing is fetched, broadcast or reported.
								if(citycode != null)
								{
									// For a code of 12345, the URL is the base URI followed by
									// 12345.xml.
									weatherUrl = WeatherUri + citycode + ".xml";
									WebAccessTools m_web = new WebAccessTools(getApplicationContext());
									String webContent = m_web.getWebContent(weatherUrl);
									// getWebContent returns null on a request failure or a non-200
									// status, which sends control to the cache.
									if(webContent == null)
									{
										 // fall back to the forecasts cached in the shared preferences
										 Date today = new Date();
										 // Only hours, minutes and seconds are cleared. The
										 // toString comparison below still matches because that
										 // format stops at seconds.
										 today.setHours(0);
										 today.setMinutes(0);
										 today.setSeconds(0);
										 
										 String weather_forecast = null;
										 int findcount = 0;
										 SharedPreferences mshared = WeatherService.this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
						
										 while ((weather_forecast = mshared.getString("weather"+ findcount, null)) != null)  
										 {   
											    // If a cached entry does not match, group throws,
											    // the outer catch logs it, and this update ends
											    // without reporting anything.
											    Pattern p = Pattern.compile("(date=\"(.*)\"\\s*low=\"(.*)\"\\s*high=\"(.*)\"\\s*text=\".*\"\\s*code=\"(.*)\")");  
											    Matcher m = p.matcher(weather_forecast);
											    m.find();
											    
											    String tempData = m.group(2);
											    Date date = new Date(tempData);
											    // The first cached entry dated today is reported and
											    // the loop stops, leaving weather_forecast non-null
											    // so the fallback below is skipped.
											    if(date.toString().equals(today.toString()))
											    {
											    	 String templow = m.group(3);
											    	 String temphigh = m.group(4);
											    	 String tempcode = m.group(5);
										    
											    	 String citystring = getString(R.string.province_txt);
					                                 // Drops the text up to the province marker: if the
					                                 // marker sits at index 2, the kept name starts at
					                                 // index 3. Without a marker, the name is unchanged.
					                                 int index = mcity.indexOf(citystring);
											    	 if(index >= 0 && index < mcity.length())
											    	   mcity = mcity.substring(index + 1);
											    	 m_callback.setWeather(mcity, templow + "~" + temphigh + getApplicationContext().getString(R.string.centigrade), tempcode);
											    	 break;
											    }
											    else
											    {
											    	findcount++;
											    }
										 }
										 
										 // Reached only when no cached entry is dated today,
										 // including when the cache is empty.
										 if(weather_forecast == null)	 
							             {
										    Intent intent1 = new Intent(); 
								            intent1.setAction("com.welroren.WEATHER_RESPONSE");
								            intent1.putExtra("city", mcity);
		 
								            int findcount1 = 0;
								            SharedPreferences mshared1 = WeatherService.this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
								        
								            String temp = mshared1.getString("weather"+ findcount1, null);
								          
								            while(temp != null)  
								            {  
								              
								                intent1.putExtra("weather"+findcount1, temp);  
								                findcount1++;
								                temp = mshared1.getString("weather"+ findcount1, null);
								            } 
								          
							                WeatherService.this.sendBroadcast(intent1);
							         
							                String unknownText = getApplicationContext().getString(R.string.unkown);
	 						                m_callback.setWeather(unknownText ,unknownText, "48");
										 }
									}
									else
									{
										    // Each forecast element found in the feed becomes one
										    // cached entry, and the first element supplies the
										    // values reported to the callback.
										    Pattern p = Pattern.compile("<yweather:forecast(.*)/>");  
										    Matcher m = p.matcher(webContent);
	   
										    String result;
										    int findcount = 0;
	   
										    SharedPreferences mshared = WeatherService.this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
										    SharedPreferences.Editor meditor = mshared.edit();
										    Intent intent = new Intent(); 
										    intent.putExtra("city", mcity);
										    intent.setAction("com.welroren.WEATHER_RESPONSE");
										    while (m.find()) 
										    {  
										        result = m.group(1);
											    if(findcount == 0)
											    {					  
												   Pattern p1 = Pattern.compile("(low=\"(.*)\"\\s*high=\"(.*)\"\\s*text=\".*\"\\s*code=\"(.*)\")");  
												   Matcher m1 = p1.matcher(result);
												   m1.find();
										           String templow = m1.group(2);
												   String temphigh = m1.group(3);
												   String tempcode = m1.group(4);
											       
										           String citystring = getString(R.string.province_txt);
								                   int index = mcity.indexOf(citystring);
								                   if(index >= 0 && index < mcity.length())
											    	   mcity = mcity.substring(index + 1);
										           m_callback.setWeather(mcity, templow + "~" + temphigh + getApplicationContext().getString(R.string.centigrade), tempcode);
											    }
											    intent.putExtra("weather"+findcount, result);
											    // Entries are overwritten by index from weather0
											    // upward, and the editor commits only after the
											    // broadcast is sent.
											    meditor.putString("weather" + findcount, result);
										        findcount++; 
										        
										    }
										    WeatherService.this.sendBroadcast(intent);
										    meditor.commit();
									}
							       
								}
					   }
					  
				   }
				   catch(Exception e)
				   {
					   // Any exception, including a failed pattern match or a null city name, ends
					   // this update after logging.
					   e.printStackTrace();
				   }
		   }
	   }.start();   
	}
	
	public interface Callback
	{
		 public void setWeather(String city, String temperature, String code);
	}

	public void setCallback(Callback callback)
	{
		m_callback = callback;
	}
	
	public void setCity(String city, String citycode)
	{
		// Persists the pair so onCreate and updateCurrentCity can read it back, then updates the
		// in-memory copies.
		SharedPreferences m_shared = this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
	    SharedPreferences.Editor m_editor = m_shared.edit();
	    m_editor.putString("cityname", city);
	    m_editor.putString("citycode", citycode);
	    m_editor.commit();
	    
	    this.citycode = citycode;
	    this.mcity = city;
	    
	}
	
	public void updateCurrentCity()
	{
		final SharedPreferences m_shared = this.getSharedPreferences("weather", Context.MODE_PRIVATE);
		// The lock covers only reading the preferences and starting the thread; the lookup and the
		// update run after it is released.
		synchronized(this)
		{	
		    citycode = m_shared.getString("citycode", null);
		    mcity = m_shared.getString("cityname", null);
		    autogetcity = m_shared.getBoolean("autogetcity", true);
		    new Thread()
		    {
		    	public void run()
		    	{
		    		  GetAddressByIp address = new GetAddressByIp(WeatherService.this.getApplicationContext());
					  String city;
		              // autogetcity defaults to true, so without a stored setting the city comes
		              // from the IP lookup.
		              if(autogetcity)
		                 city = address.getCurrentCity();
					  else
					     city = mcity;
		              if(city == null)
		              {
		            	   String temp = getString(R.string.unkown);
		            	   // A failed lookup reports the unknown text for both city and
		            	   // temperature and skips the weather update.
		            	   m_callback.setWeather(temp ,temp, "48");
		              }
		              else
		              {
			                // The code is looked up by the city name with the city suffix
			                // appended, then stored through setCity before updateWeather uses it.
			                String citycode = address.getCurrentCitycode(city + getString(R.string.city_txt));
				            mcity = city;
				            WeatherService.this.citycode = citycode;
				            WeatherService.this.setCity(city, citycode);
		    		        updateWeather();
		              }
		    	}
		    }.start();
		}
	}

}
