/*
 * Static helpers that send HTTP requests and return the response body as a String, in two styles.
 * get and post use Apache HttpClient and rebuild the body line by line. getZlib and postZlib move
 * raw bytes: they read whole streams with getBytes and run them through decompress, and postZlib
 * also deflates its request with compress after first checking networkAvailable. get, post and
 * postZlib print any exception and return null, whereas getZlib throws. compress and decompress
 * never throw and return their input unchanged when they fail.
 */
package com.cyledor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPMethod {

	  /**
	   * Returns the body for any status code, with each line followed by the platform line
	   * separator, so a one-line body "ok" comes back as "ok" plus a separator; returns null if
	   * the request or the read fails.
	   */
	  public static String get(String url) {

          BufferedReader reader = null;
          String strData = null;
          try {
              HttpClient client = new DefaultHttpClient();
              HttpGet request = new HttpGet(url);

              HttpResponse response = client.execute(request);
              // The reader decodes the body with the platform default charset.
              reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
              StringBuffer sb = new StringBuffer("");
              String line = "";
              String NL = System.getProperty("line.separator");
              while ((line = reader.readLine()) != null) {
                  sb.append(line + NL);

              }
              // Closing here and again in finally is harmless, because closing a closed
              // BufferedReader does nothing; the finally block covers the paths where an exception
              // skipped this line.
              reader.close();

              strData = sb.toString();

          } catch (Exception e) {
              e.printStackTrace();
          } finally {
                  if (reader != null) {
                      try {
                          reader.close();
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
              }
          }

          return strData;
	  }
	  
	  /**
	   * Sends params as a form-encoded body and reads the reply the same way get does, including
	   * the separator added after each line and null on any failure.
	   */
	  public static String post(String url,List<NameValuePair> params){
		     BufferedReader reader = null;
             
             String strData = null;
             
             try {
            		HttpClient client = new DefaultHttpClient();
            		HttpPost httppost = new HttpPost(url);
            		UrlEncodedFormEntity entity;
            		entity = new UrlEncodedFormEntity(params);
				    httppost.setEntity(entity);
					HttpResponse response = client.execute(httppost);
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
					    sb.append(line + NL);
					}
					reader.close();
					strData = sb.toString();

			} catch (Exception e) {
				
				e.printStackTrace();
			}finally {
                
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		   return strData;
    }
	  
      public static String getZlib(String url) throws Exception {
		    URL myUrl = new URL(url);
		    HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
		    // Only the connect step is limited, to 15000 ms; no timeout is set here for reading
		    // the body.
		    conn.setConnectTimeout(15000);
		    conn.setRequestMethod("GET");
		    // Any status other than 200 drops the connection and throws, unlike get, which returns
		    // whatever body came back.
		    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		      conn.disconnect();
		      throw new Exception("获取数据来源信息失败!");
		    }
		    InputStream is = conn.getInputStream();
		    byte[] data;
		    try {
		      // If the body is not zlib data, decompress hands back the raw bytes, so plain text
		      // still decodes as UTF-8.
		      data = decompress(getBytes(is));
		    } finally {
		      is.close();
		      conn.disconnect();
		    }
		    return new String(data, "UTF-8");
         }
      
	   public static String postZlib (Context ctx,String url, String params) throws Exception {
		   
		   // With no active network this returns null without sending anything, the same value a
		   // failed request gives, so callers cannot tell the two cases apart.
		   if (!networkAvailable(ctx)) return null;
		   
		   String strData = null;

		   try {
	            DefaultHttpClient httpclient = new DefaultHttpClient();

	            HttpPost httppost = new HttpPost(url);
		        // params.getBytes() encodes with the platform default charset, while the reply is
		        // decoded as UTF-8.
		        byte[] compressedParams = compress(params.getBytes());
	            InputStream stream = new ByteArrayInputStream(compressedParams);
		        // The declared entity length is that of the compressed bytes, not of params.
		        InputStreamEntity reqEntity = new InputStreamEntity(stream, compressedParams.length);
	            httppost.setEntity(reqEntity);

	            HttpResponse response = httpclient.execute(httppost);
	            // The response status is not checked; the body is inflated, or kept raw when it is
	            // not zlib data.
	            byte[] data = decompress(getBytes(response.getEntity().getContent()));
	            strData = new String(data, "UTF-8");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return strData;
		}
	  
	  /**
	   * Deflates the whole array into zlib format at the default level, pulling output 1024 bytes
	   * at a time until the Deflater reports finished; a 3000-byte output, for instance, arrives
	   * in chunks of 1024, 1024 and 952.
	   */
	  public static byte[] compress(byte[] data) {
		    Deflater df = new Deflater();
		    df.reset();
		    df.setInput(data);
		    df.finish();
		   // Sized to the input as a first guess; the stream grows if the output is larger.
		   ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		    byte[] buf = new byte[1024];
		    // falls back to the uncompressed input on failure
		    byte[] output = data;
		    try {
		      while (!df.finished()) {
		        int i = df.deflate(buf);
		        bos.write(buf, 0, i);
		      }
		      output = bos.toByteArray();
		    } catch (Exception e) {
		      output = data;
		      e.printStackTrace();
		    } finally {
		      try {
		        bos.close();
		      } catch (IOException e) {
		        e.printStackTrace();
		      }
		    }
		    // end frees the Deflater's native memory, and the Deflater cannot be used afterwards.
		    df.end();
		    return output;
	  }

	  
	  /**
	   * Inflates one zlib stream into a new array, reading output in 1024-byte chunks until the
	   * end of the stream; on bad or cut data it returns the input array itself, so the result
	   * alone does not show whether inflation happened.
	   */
	  public static byte[] decompress(byte[] data) {
		   Inflater inflater = new Inflater();
		   inflater.reset();
		   inflater.setInput(data);
		   ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		   byte[] buf = new byte[1024];
		   // falls back to the raw input on failure
		   byte[] output = data;
		   try {
		     while (!inflater.finished()) {
		       int i = inflater.inflate(buf);
		       // An empty or cut stream asks for input that will never come.
		       if (i == 0 && (inflater.needsInput() || inflater.needsDictionary()))
		         throw new DataFormatException("incomplete zlib data");
		       bos.write(buf, 0, i);
		     }
		     output = bos.toByteArray();
		   } catch (Exception e) {
		     output = data;
		     e.printStackTrace();
		   } finally {
		     try {
		       bos.close();
		     } catch (IOException e) {
		       e.printStackTrace();
		     }
		   }
		  // Frees the native memory held by the Inflater.
		  inflater.end();
		  return output;
	  }
	 
	  

	   /**
	    * Reads until read returns -1 and returns everything read; the stream is left open, so the
	    * caller closes it, as getZlib does in its finally block.
	    */
	   public static byte[] getBytes(InputStream is) throws Exception
	  {
	    byte[] buffer = new byte[1024];
	    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
	    int len;
	    while ((len = is.read(buffer)) != -1)
	       bytestream.write(buffer, 0, len);
	    return bytestream.toByteArray();
	  }
	 
	   /*  check the network Available*/
	   public static boolean networkAvailable(Context context) {
	        // getActiveNetworkInfo returns null when there is no default network, which yields
	        // false; the call needs the ACCESS_NETWORK_STATE permission.
	        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

	        if (networkInfo != null) {
	          // isAvailable only reports that a connection is possible, which is weaker than
	          // isConnected.
	          if( networkInfo.isAvailable()) {
	          return true;
	        }
	        }

	        return false;
}
	
}
