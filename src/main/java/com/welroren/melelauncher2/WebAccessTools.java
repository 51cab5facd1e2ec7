package com.welroren.melelauncher2;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebAccessTools 
{ 
   private Context context;  
          
   public WebAccessTools(Context context)
   { 
        this.context = context;  
   }  
           
   /**
    * Returns the response body as text, or null on a non-200 status, a timeout or any exception.
    * Connecting may take up to 5 s and each wait for data up to another 5 s.
    */
   public String getWebContent(String url)
   {  
          String webContent = null; 
          HttpGet httpRequest = new HttpGet(url);
          HttpParams httpParameters = new BasicHttpParams();
          // Set the timeout in milliseconds until a connection is established.
          // The default value is zero, that means the timeout is not used. 
          int timeoutConnection = 5000;
          HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
          // Set the default socket timeout (SO_TIMEOUT) 
          // in milliseconds which is the timeout for waiting for data.
          int timeoutSocket = 5000;
          HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
          // A new client is built for every call and is not reused.
          HttpClient client = new DefaultHttpClient(httpParameters);
           
          try { 
               HttpResponse httpResponse = client.execute(httpRequest);
             
               // The body is read inside the try, before the finally shuts the connection manager
               // down.
               if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
                  webContent = EntityUtils.toString(httpResponse.getEntity()); 
          } 
          catch (Exception e) { 
              e.printStackTrace(); 
          } finally 
          {
               // Runs on success and failure alike, releasing this call's connections.
               client.getConnectionManager().shutdown();
          }
          return webContent;  
   } 
   
   /**
    * Same request and timeouts as getWebContent, but returns the response entity; null on a
    * non-200 status or any exception.
    */
   public HttpEntity getWebEntity(String url)
   {  
          HttpEntity webEntity = null; 
          HttpGet httpRequest = new HttpGet(url);
          HttpParams httpParameters = new BasicHttpParams();
          // Set the timeout in milliseconds until a connection is established.
          // The default value is zero, that means the timeout is not used. 
          int timeoutConnection = 5000;
          HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
          // Set the default socket timeout (SO_TIMEOUT) 
          // in milliseconds which is the timeout for waiting for data.
          int timeoutSocket = 5000;
          HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
          HttpClient client = new DefaultHttpClient(httpParameters);
           
          try { 
               HttpResponse httpResponse = client.execute(httpRequest);
             
               // Buffered here, like getWebContent's body, because the finally shuts the
               // connection down before the caller reads the entity.
               if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
                  webEntity = new BufferedHttpEntity(httpResponse.getEntity()); 
          } 
          catch (Exception e) { 
              e.printStackTrace(); 
          } finally 
          {
               client.getConnectionManager().shutdown();
          }
          return webEntity;  
   } 
}
