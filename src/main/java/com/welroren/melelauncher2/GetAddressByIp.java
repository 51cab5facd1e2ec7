/*
 * Finds the device's city from its public address through a web lookup service, with a second one
 * as fallback, and turns a city name into a weather city code. The code lookup takes two requests:
 * the name gives a woeid, and the feed fetched for that woeid carries a link whose file name is
 * the code. Both public methods return null when a step fails.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;

public class GetAddressByIp {
	private final String IP_SERVER_138="http://iframe.ip138.com/ic.asp";
	private final String IP_SERVER_SINA="http://int.dpool.sina.com.cn/iplookup/iplookup.php?";
	private final String WoeidUri="http://query.yahooapis.com/v1/public/yql?q=select%20woeid%20from%20geo.places%20where%20text%20=";
	private final String CitycodeUrl="http://weather.yahooapis.com/forecastrss?w=";
	private Context mContext;
	public GetAddressByIp(Context context){
		mContext=context;
	}
	public String getCurrentCity(){
		String ret=null;
		WebAccessTools access=new WebAccessTools(mContext);
		HttpEntity response=access.getWebEntity(IP_SERVER_138);
		if(response!=null){
			try{
				InputStream input=response.getContent();
				// The page is decoded as gb2312 and its lines are joined without separators before
				// the city pattern from resources is applied; group 1 of the first match is the
				// city.
				BufferedReader b_gb= new BufferedReader(new InputStreamReader(input, "gb2312"));
				String singline;
				StringBuffer strBuf=new StringBuffer();
				while((singline=b_gb.readLine())!=null){
					strBuf.append(singline);
				}
				String response_u=strBuf.toString();
				Pattern p=Pattern.compile(mContext.getString(R.string.ipaddress_pattern));
				Matcher m=p.matcher(response_u);
				// If this service answers but the pattern does not match, the result is null and
				// the fallback is not tried.
				if(m.find()){
					ret=m.group(1);
				}
			}
			catch (Exception ex) {
				
			}
		}
		else{
			// The fallback is used only when the first service returns no entity. Its reply is
			// split on whitespace, and the sixth field is taken as the city. A shorter reply, such
			// as an error code, gives no city.
			String response_1=access.getWebContent(IP_SERVER_SINA);
			
			if(response_1!=null){
				// Trimming first keeps leading whitespace from producing an empty first field.
				String result[]=response_1.trim().split("\\s{1,}");
				if(result.length>5)
					ret=result[5];
			}
		}
		return ret;
	}
	
	public String getCurrentCitycode(String CityName){
		String ret=null;
		
		try {
			String uri=WoeidUri+"'"+URLEncoder.encode(CityName,"UTF-8")+"'";
			WebAccessTools access=new WebAccessTools(mContext);
			String woeid;
			String cityurl;
			String response1=access.getWebContent(uri);
			if(response1!=null){
				woeid=ParseCity(new StringReader(response1));
				if(woeid!=null){
					cityurl=CitycodeUrl+woeid+"&u=c";
					String response2=access.getWebContent(cityurl);
					if(response2!=null){
						ret=parseCitycode(new StringReader(response2));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return ret;
	}
private String ParseCity(Reader in){
	String woeid;
	woeid=null;
	try {
		XmlPullParser parser=Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in);
		parser.nextTag();
		// Skips tags until the first element named woeid; nextTag throws on non-blank text or at
		// the end of the document, so such a reply ends in the handler and gives null.
		while(!parser.getName().equals("woeid")){
			parser.nextTag();
		}
		woeid=parser.nextText();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return woeid;
}

private String parseCitycode(Reader in){
	String citycode;
	citycode=null;
	try {
		XmlPullParser parser=Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in);
		int eventType = parser.getEventType();
        // Stops at the first start or end tag named link, or at the end of the document, where the
        // following nextText call throws and the result stays null.
        while ((eventType != XmlPullParser.END_DOCUMENT)&&(!((eventType==XmlPullParser.START_TAG||eventType==XmlPullParser.END_TAG)&&parser.getName().equals("link")))) {
            eventType = parser.next();
        }
        // the city code is the file name at the end of the link
        String link=parser.nextText();
        String []parameter=link.split("/");
        String fileName=parameter[parameter.length-1];
        // Everything before the first dot is kept: a link ending in "x/y/AB12.html" gives "AB12".
        citycode=fileName.split("\\.")[0];
	} catch (Exception e) {
		e.printStackTrace();
	}
	return citycode;
}
}
