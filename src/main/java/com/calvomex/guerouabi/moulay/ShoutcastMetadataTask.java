package com.calvomex.guerouabi.moulay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast (v1) server's status page, /7.html at the stream URL's host and port. Its body
 * is "current listeners, stream status, peak, max, unique, bitrate, song title" inside
 * &lt;body&gt;. Anything that can't be fetched or read yields StreamMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String>
{
   public ShoutcastMetadataTask(MetadataResponse response)
   {
      super(response);
   }

   @Override
   protected StreamMetadata doInBackground(String... urls)
   {
      StreamMetadata result = StreamMetadata.empty();
      HttpURLConnection connection = null;

      try
      {
         URL streamUrl = new URL(urls[0]);
         URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

         connection = (HttpURLConnection)statusUrl.openConnection();
         // The server answers /7.html only to a browser; other agents get the stream.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);

         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while (!isCancelled()  &&  (count = in.read(buffer)) > 0)
               page.write(buffer, 0, count);

            in.close();
            result = parse(page.toString("UTF-8"));
         }
      }
      catch (Exception e)
      {
         result = StreamMetadata.empty();
      }
      finally
      {
         if (connection != null)
            connection.disconnect();
      }

      return(result);
   }

   /**
    * For example "&lt;body&gt;2,1,5,32,2,128,Test Song&lt;/body&gt;": 2 listeners, online, peak 5, max 32,
    * 2 unique, 128 kbps, "Test Song". The song title may itself hold commas.
    */
   static StreamMetadata parse(String page)
   {
      String lower = page.toLowerCase(Locale.US);
      int start = lower.indexOf("<body>");
      int end = lower.indexOf("</body>");

      if (start < 0  ||  end < start)
         return(StreamMetadata.empty());

      String[] fields = page.substring(start + 6, end).split(",", 7);

      if (fields.length < 7)
         return(StreamMetadata.empty());

      return(new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]));
   }
}
