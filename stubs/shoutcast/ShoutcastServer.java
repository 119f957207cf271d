package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a Shoutcast (v1) stream server, which can't be had here: a small working
 * replacement on loopback that the app's live items point at. Every path but /7.html is the audio
 * stream: the connection stays open and receives silent MP3 frames until the client leaves.
 * /7.html answers the status line "current listeners, stream status, peak, max, unique, bitrate,
 * song title" from the server's own state: the listeners are the clients connected to the stream
 * now, the peak is the most it has seen at once, unique is the count of their distinct addresses;
 * max, bitrate and song title are given at its start.
 *
 * Start: java -cp target/classes shoutcast.ShoutcastServer [port] [bitrate] [max] [song title]
 * (defaults 8091 128 32 "Test Song"; port 0 takes a free one). Needs no Android class.
 */
public class ShoutcastServer
{
   private static final int[] MP3_BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

   private final ServerSocket serverSocket;
   private final int bitrate;
   private final int maxListeners;
   private final String songTitle;
   private final List<Socket> listeners = new ArrayList<Socket>();
   private int peakListeners;

   public ShoutcastServer(int port, int bitrate, int maxListeners, String songTitle) throws IOException
   {
      serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      this.bitrate = bitrate;
      this.maxListeners = maxListeners;
      this.songTitle = songTitle;
   }

   public static void main(String[] args) throws IOException
   {
      ShoutcastServer server = new ShoutcastServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
            args.length > 1 ? Integer.parseInt(args[1]) : 128,
            args.length > 2 ? Integer.parseInt(args[2]) : 32,
            args.length > 3 ? args[3] : "Test Song");

      server.start();
      System.out.println("Shoutcast stand-in on http://127.0.0.1:" + server.getPort() + "/stream (status at /7.html)");
   }

   public int getPort()
   {
      return(serverSocket.getLocalPort());
   }

   public void start()
   {
      Thread acceptor = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            while (!serverSocket.isClosed())
            {
               try
               {
                  final Socket socket = serverSocket.accept();

                  Thread client = new Thread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        serve(socket);
                     }
                  });
                  client.setDaemon(true);
                  client.start();
               }
               catch (IOException e)
               {
                  // Closed by stop(), or a failed accept: the loop's test decides.
               }
            }
         }
      });
      acceptor.start();
   }

   /**
    * Closes the server and every stream connection.
    */
   public void stop() throws IOException
   {
      serverSocket.close();

      synchronized (listeners)
      {
         for (Socket socket : listeners)
            socket.close();

         listeners.clear();
      }
   }

   /**
    * The body of /7.html, for example "2,1,2,32,1,128,Test Song".
    */
   String status()
   {
      synchronized (listeners)
      {
         Set<InetAddress> addresses = new HashSet<InetAddress>();

         for (Socket socket : listeners)
            addresses.add(socket.getInetAddress());

         return(listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle);
      }
   }

   private void serve(Socket socket)
   {
      try
      {
         BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
         String requestLine = reader.readLine();
         String line;

         // The request's headers are read and not needed.
         do
            line = reader.readLine();
         while (line != null  &&  line.length() > 0);

         String[] parts = (requestLine != null ? requestLine.split(" ") : new String[0]);
         String path = (parts.length > 1 ? parts[1] : "");
         OutputStream out = socket.getOutputStream();

         if (path.equals("/7.html"))
         {
            byte[] body = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);

            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            socket.close();
         }
         else
            stream(socket, out);
      }
      catch (IOException e)
      {
         try
         {
            socket.close();
         }
         catch (IOException ignored)
         {
         }
      }
   }

   private void stream(Socket socket, OutputStream out) throws IOException
   {
      synchronized (listeners)
      {
         listeners.add(socket);
         peakListeners = Math.max(peakListeners, listeners.size());
      }

      try
      {
         out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: Shoutcast stand-in\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
         byte[] frame = silentFrame();

         // One MPEG-1 Layer III frame holds 1152 samples, 26 ms at 44.1 kHz.
         while (!socket.isClosed())
         {
            out.write(frame);
            out.flush();
            Thread.sleep(26);
         }
      }
      catch (InterruptedException e)
      {
      }
      finally
      {
         // A write fails once the client has gone: it no longer counts as a listener.
         synchronized (listeners)
         {
            listeners.remove(socket);
         }

         socket.close();
      }
   }

   /**
    * A silent MPEG-1 Layer III frame at 44.1 kHz, joint stereo, at the given bitrate when MP3 has
    * it, else at 128 kbps: its header, then zeros (no side info, no main data).
    */
   private byte[] silentFrame()
   {
      int index = 9;

      for (int i = 0; i < MP3_BITRATES.length; i++)
      {
         if (MP3_BITRATES[i] == bitrate)
            index = i + 1;
      }

      byte[] frame = new byte[144 * MP3_BITRATES[index - 1] * 1000 / 44100];
      frame[0] = (byte)0xFF;
      frame[1] = (byte)0xFB;
      frame[2] = (byte)(index << 4);
      frame[3] = (byte)0x44;

      return(frame);
   }
}
