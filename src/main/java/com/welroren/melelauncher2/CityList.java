/*
 * Lets the user choose between automatic city detection and a city picked from province and city
 * grids, and stores the choice in the "weather" shared preferences. The activity binds to
 * WeatherService when it is created. Once the service is connected, each change calls the
 * service's update methods, and the title follows the city the service reports. Picking a city
 * saves it, turns automatic detection off and closes the activity, while the manual radio button
 * only switches which panel is visible.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class CityList extends Activity {
	private GridView provinces;
	private GridView citys;
	private String[] provinces_array;
	private String[] citys_array;
	private String item;
	private RadioButton auto_city;
	private RadioButton selfdef_city;
	private LinearLayout city_select;
	private TextView auto_text;
	private TextView title;
	/**
	 * Non-null only while bound, and binding completes asynchronously, so each use checks it for
	 * null.
	 */
	WeatherService m_WeatherService;
	   /** Called when the activity is first created. */
	   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_city);
        auto_city=(RadioButton)findViewById(R.id.auto_city);
        selfdef_city=(RadioButton)findViewById(R.id.selfdef_city);
        auto_text=(TextView)findViewById(R.id.auto_text);
        title=(TextView) findViewById(R.id.title);
        city_select=(LinearLayout)findViewById(R.id.city_select);
		provinces=(GridView)findViewById(R.id.provinces);
        citys=(GridView)findViewById(R.id.citys);
        auto_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					auto_text.setVisibility(View.VISIBLE);
					city_select.setVisibility(View.GONE);
					autoCity(true);
				}
			}});
        selfdef_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					auto_text.setVisibility(View.GONE);
					city_select.setVisibility(View.VISIBLE);
				}
			}});
        Intent mIntentService=new Intent(CityList.this,WeatherService.class);
		bindService(mIntentService, mConnection, Context.BIND_AUTO_CREATE);
		SharedPreferences m_shared=this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
		title.setText(String.format(getString(R.string.citys_title),m_shared.getString("cityname", "")));
		// The listeners are already attached, so checking auto_city here, if it was unchecked,
		// runs autoCity(true) and clears the stored city after the title has already shown it. The
		// service cannot be connected yet, since connection callbacks reach the main thread only
		// after onCreate returns.
		if (m_shared.getBoolean("autogetcity", true))
			auto_city.setChecked(true);
		else {
			selfdef_city.setChecked(true);
		}
        provinces_array=getResources().getStringArray(R.array.province);
		ArrayAdapter<String> adapter1=new ArrayAdapter<String>(this, R.layout.city_lists,R.id.item_text,provinces_array);
		provinces.setAdapter(adapter1);
		provinces.setNumColumns(8);
		provinces.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // each province name is also the name of its city array resource
				 item=((TextView)view).getText().toString();
				 int arrayId=getResources().getIdentifier(item, "array", getPackageName());
				 citys_array=getResources().getStringArray(arrayId);
				 ArrayAdapter<String> adapter=new ArrayAdapter<String>(CityList.this, R.layout.city_lists,R.id.item_text,citys_array);
				 citys.setAdapter(adapter);
				 citys.setNumColumns(8);
				 // Each province click replaces this listener; choosing a city saves it and closes
				 // the activity.
				 citys.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {	
							String city=((TextView)view).getText().toString();
							updatecity(city);
							finish();
					}});
				citys.invalidateViews();
			}
		});
		
	}
	private void updatecity(String city) {
		SharedPreferences m_shared=this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);		
		SharedPreferences.Editor m_editor=m_shared.edit();
		m_editor.putString("cityname", city);
		// The stored code belonged to the previous city, so it is cleared rather than left beside
		// the new name.
		m_editor.putString("citycode", null);
		m_editor.putBoolean("autogetcity", false);
		// commit stores the values synchronously before the service is called; without a connected
		// service the choice is saved but no update is requested.
		m_editor.commit();
		if(m_WeatherService!=null)
		{
			m_WeatherService.updateCurrentCity();
			m_WeatherService.updateWeather();
		}

	}
	private void autoCity(boolean isAuto){
		SharedPreferences m_shared=this.getApplicationContext().getSharedPreferences("weather", Context.MODE_PRIVATE);		
		SharedPreferences.Editor m_editor=m_shared.edit();
		// Called only with true; both name and code are cleared so nothing from an earlier manual
		// choice remains.
		m_editor.putString("cityname", null);
		m_editor.putString("citycode", null);
		m_editor.putBoolean("autogetcity", isAuto);
		m_editor.commit();
		if(m_WeatherService!=null)
		{
			m_WeatherService.updateCurrentCity();
			m_WeatherService.updateWeather();
		}
	}

	private ServiceConnection mConnection=new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_WeatherService=null;
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast succeeds only when the returned binder is a WeatherBinder, as for a service
			// in the same process.
			WeatherService.WeatherBinder binder=(WeatherService.WeatherBinder)service;
			m_WeatherService=binder.getService();
			// The service reports from its own threads; the title changes on the UI thread.
			m_WeatherService.setCallback(new WeatherService.Callback(){

				@Override
				public void setWeather(final String city, String temperature, String code) {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// Only the city name is used; the temperature and code are ignored.
							title.setText(String.format(getString(R.string.citys_title),city));
						}});
				}});
		}};
		
	
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Pairs with the bindService call in onCreate; clearing the field afterwards makes the
			// null checks skip the service.
			unbindService(mConnection);
			if(m_WeatherService!=null)
			{
				m_WeatherService=null;
			}
		}

	

}
