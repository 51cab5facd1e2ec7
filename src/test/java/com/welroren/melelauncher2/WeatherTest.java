/*
 * Tests the weather service and the city picker against host.WeatherServer, a fake that answers
 * the IP-lookup and forecast hosts and can take either down or make the lookup find no city.
 * Reports may arrive from the service's threads, so the callback feeds a blocking queue and report
 * waits for the next one. The forecast cache in the weather SharedPreferences is polled with
 * waitFor, and WEATHER_RESPONSE broadcasts are read from the shadow application. tearDown brings
 * every fake host back up.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.WeatherServer;

/**
 * The landscape 1280x720 mdpi configuration sets the screen the CityList grids are laid out on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WeatherTest {
    private static final String[] HOSTS = {"iframe.ip138.com", "xml.weather.yahoo.com"};
    private Application app;
    private SharedPreferences weather;
    private final LinkedBlockingQueue<String[]> reports = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        weather = app.getSharedPreferences("weather", 0);
    }

    @After
    public void tearDown() {
        for (String host : HOSTS) {
            WeatherServer.setDown(host, false);
        }
        WeatherServer.setLocated(true);
    }

    private WeatherService service() {
        // Each call builds a new service with its own callback; all of them feed the same queue.
        WeatherService service = Robolectric.setupService(WeatherService.class);
        service.setCallback((city, temperature, code) -> reports.add(new String[] {city, temperature, code}));
        return service;
    }

    private String[] report() throws InterruptedException {
        String[] report = reports.poll(20, TimeUnit.SECONDS);
        assertTrue("no report", report != null);
        return report;
    }

    /** Waits for the service's threads, which must end before the next test's fresh install. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 seconds, idling the main looper each round so
        // posted work runs; a condition still false then fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestHost.idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent lastResponse() {
        // Keeps the last WEATHER_RESPONSE among all broadcasts sent so far, or null when there is
        // none.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.welroren.WEATHER_RESPONSE".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static String forecast(int dayOffset, String low, String high, String code) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Only the attributes of a forecast entry, dated today plus dayOffset in the US d MMM yyyy
        // form: -1 is yesterday, 0 today, 1 tomorrow.
        return " day=\"Mon\" date=\"" + new SimpleDateFormat("d MMM yyyy", Locale.US).format(day.getTime())
                + "\" low=\"" + low + "\" high=\"" + high + "\" text=\"Fair\" code=\"" + code + "\" ";
    }

    @Test
    public void automaticModeFindsTheCityByIpCachesAndBroadcastsTheForecast() throws Exception {
        service().updateCurrentCity();
        // The report drops the province (the stored cityname is 广东省深圳, the reported one 深圳) and
        // joins low and high as 14~22 plus the centigrade string.
        assertArrayEquals(new String[] {"深圳", "14~22" + app.getString(R.string.centigrade), "32"}, report());
        // Waiting for weather2 lets the service's thread end before the cache is checked and
        // before the next test's install.
        waitFor(() -> weather.contains("weather2"));
        assertEquals("广东省深圳", weather.getString("cityname", null));
        assertEquals("CHXX0120", weather.getString("citycode", null));
        assertTrue(weather.getString("weather0", "").contains("date=\""
                + new SimpleDateFormat("d MMM yyyy", Locale.US).format(Calendar.getInstance().getTime()) + "\""));
        Intent response = lastResponse();
        assertEquals(weather.getString("weather1", null), response.getStringExtra("weather1"));
    }

    @Test
    public void fallbackIpServiceFindsTheCityWhenTheFirstFails() throws Exception {
        WeatherServer.setDown("iframe.ip138.com", true);
        service().updateCurrentCity();
        assertEquals("深圳", report()[0]);
        assertEquals("深圳", weather.getString("cityname", null));
        // This service's thread must end before a second service runs with the lookup finding no
        // city.
        waitFor(() -> weather.contains("weather2"));

        // its error reply names no city
        WeatherServer.setLocated(false);
        service().updateCurrentCity();
        String unknown = app.getString(R.string.unkown);
        assertArrayEquals(new String[] {unknown, unknown, "48"}, report());
    }

    @Test
    public void offlineReportsTodaysCachedForecastOrUnknown() throws Exception {
        WeatherServer.setDown("xml.weather.yahoo.com", true);
        weather.edit().putString("cityname", "广东省深圳").putString("citycode", "CHXX0120")
                .putString("weather0", forecast(-1, "1", "2", "3"))
                .putString("weather1", forecast(0, "5", "9", "28")).commit();
        // With the forecast host down the service falls back to the cache and reports the entry
        // dated today, weather1 (5~9, code 28), not yesterday's weather0.
        service().updateWeather();
        assertArrayEquals(new String[] {"深圳", "5~9" + app.getString(R.string.centigrade), "28"}, report());

        weather.edit().remove("weather1").commit();
        service().updateWeather();
        String unknown = app.getString(R.string.unkown);
        // Without an entry for today both fields are the unknown string and the code is 48, yet
        // the response still carries the stale weather0.
        assertArrayEquals(new String[] {unknown, unknown, "48"}, report());
        assertEquals(weather.getString("weather0", null), lastResponse().getStringExtra("weather0"));
    }

    @Test
    public void weatherQueryIsAnsweredWithTheCache() {
        weather.edit().putString("cityname", "北京").putString("weather0", forecast(0, "-6", "3", "31"))
                .putString("weather1", forecast(1, "-8", "1", "24")).commit();
        // The service only has to exist here; the query broadcast below is answered once it does.
        service();
        app.sendBroadcast(new Intent("com.welroren.WEATHER_QUERY"));
        TestHost.idle();
        Intent response = lastResponse();
        assertEquals("北京", response.getStringExtra("city"));
        assertEquals(weather.getString("weather1", null), response.getStringExtra("weather1"));
        // The response carries the cache as stored: weather0 and weather1, and no weather2 because
        // none was cached.
        assertFalse(response.hasExtra("weather2"));
    }

    @Test
    public void cityListKeepsAutomaticModeAndClearsTheStoredCity() {
        weather.edit().putString("cityname", "上海").commit();
        CityList activity = Robolectric.buildActivity(CityList.class).setup().get();
        // With autogetcity unset the picker opens in automatic mode, hides the city selection,
        // removes the stored cityname and writes autogetcity true.
        assertTrue(((RadioButton) activity.findViewById(R.id.auto_city)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.city_select).getVisibility());
        assertNull(weather.getString("cityname", null));
        assertTrue(weather.getBoolean("autogetcity", false));
    }

    @Test
    public void cityListPicksACityFromTheProvinceGridAndShowsWhatTheServiceReports() throws Exception {
        weather.edit().putBoolean("autogetcity", false).commit();
        CityList activity = Robolectric.buildActivity(CityList.class).setup().get();
        TestHost.idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.selfdef_city)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.city_select).getVisibility());

        GridView provinces = activity.findViewById(R.id.provinces);
        int guangdong = Arrays.asList(activity.getResources().getStringArray(R.array.province)).indexOf("广东");
        // setSelection scrolls Guangdong into the laid-out cells so click can find its view; idle
        // lets the grid lay out first.
        provinces.setSelection(guangdong);
        TestHost.idle();
        TestHost.click(provinces, guangdong);
        GridView citys = activity.findViewById(R.id.citys);
        String[] cities = activity.getResources().getStringArray(R.array.广东);
        assertEquals(cities.length, citys.getAdapter().getCount());
        int shenzhen = Arrays.asList(cities).indexOf("深圳");
        TestHost.click(citys, shenzhen);

        // A picked city is stored without a province prefix, unlike automatic mode's 广东省深圳, and
        // the picker finishes at once.
        assertEquals("深圳", weather.getString("cityname", null));
        assertFalse(weather.getBoolean("autogetcity", true));
        assertTrue(activity.isFinishing());
        TextView title = activity.findViewById(R.id.title);
        String expected = String.format(activity.getString(R.string.citys_title), "深圳");
        // The title and citycode are filled in later, once the service reports, so the title is
        // polled.
        waitFor(() -> title.getText().toString().equals(expected));
        assertEquals("CHXX0120", weather.getString("citycode", null));
        // the service's thread ends by caching the forecasts
        waitFor(() -> weather.contains("weather2"));
    }
}
