// Stand-in for the online score server (https://www.scores.example/rxscadd.php), a game's
// server that can't be had here. A small Java SE program, not part of the suite: it listens
// on 127.0.0.1 as the HTTPS proxy that the game's JVM is given, tunnels each CONNECT to its
// own HTTPS server (the key pair that the build makes in target/scores.p12, passed as
// javax.net.ssl.keyStore), takes the form that ScoreSubmitter posts, keeps and prints each
// submission, and answers a body that begins with a three-digit status and a message.
// A form without the player or the score gets 400.
// Start: java -Djavax.net.ssl.keyStore=target/scores.p12 -Djavax.net.ssl.keyStorePassword=changeit
//          -cp target/classes ScoreServer [port]   (port 8088 when none is given)
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ScoreServer implements HttpHandler, Runnable
{
  // each a Hashtable of one submission's form fields
  public final Vector submissions = new Vector();
  private HttpsServer server;
  private ServerSocket proxy;

  public ScoreServer(int port) throws Exception
  {
    this.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    this.server.createContext("/", this);
    this.server.start();
    this.proxy = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
    new Thread(this).start();
  }

  public int getPort()
  {
    return this.proxy.getLocalPort();
  }

  public void stop() throws IOException
  {
    this.proxy.close();
    this.server.stop(0);
  }

  // the proxy: answers each CONNECT and joins the connection to the HTTPS server
  public void run()
  {
    try {
      while (true) {
        final Socket client = this.proxy.accept();
        final Socket target = new Socket("127.0.0.1", this.server.getAddress().getPort());
        new Thread() {
          public void run() {
            try {
              // skips the request's head, up to its empty line
              InputStream input = client.getInputStream();
              int head = 0;
              int ch;
              while (head != 0x0d0a0d0a && (ch = input.read()) != -1) {
                head = (head << 8) | ch;
              }
              client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            } catch (IOException e) {
            }
            new Thread() {
              public void run() {
                pipe(target, client);
              }
            }.start();
            pipe(client, target);
          }
        }.start();
      }
    } catch (IOException e) {
      // stopped
    }
  }

  // copies from one socket to the other until either ends, then closes both
  static void pipe(Socket from, Socket to)
  {
    try {
      InputStream input = from.getInputStream();
      OutputStream output = to.getOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
        output.flush();
      }
    } catch (Exception e) {
    }
    try {
      to.close();
      from.close();
    } catch (Exception e) {
    }
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    InputStream input = exchange.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    int ch;
    while ((ch = input.read()) != -1) {
      body.write(ch);
    }
    Hashtable form = new Hashtable();
    String[] fields = body.toString("UTF-8").split("&");
    for (int i = 0; i < fields.length; i++) {
      int split = fields[i].indexOf('=');
      if (split > 0) {
        form.put(URLDecoder.decode(fields[i].substring(0, split), "UTF-8"),
                 URLDecoder.decode(fields[i].substring(split + 1), "UTF-8"));
      }
    }
    String player = (String)form.get("pid");
    String score = (String)form.get("score");
    String answer;
    if (player == null || score == null || player.length() == 0 || score.length() == 0) {
      answer = "400 the player or the score is missing";
    } else {
      this.submissions.addElement(form);
      answer = "200 score added";
      System.out.println("ScoreServer: " + exchange.getRequestURI() + " player " + player
                         + " score " + score + " " + form);
    }
    byte[] bytes = answer.getBytes("UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream output = exchange.getResponseBody();
    output.write(bytes);
    output.close();
  }

  public static void main(String[] args) throws Exception
  {
    ScoreServer scores = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    System.out.println("ScoreServer: stand-in listening on 127.0.0.1:" + scores.getPort());
  }
}
