// Stand-in for the online score server (http://www.scores.example/rxscadd.php), a game's
// server that can't be had here. A small Java SE program, not part of the suite: it listens
// on 127.0.0.1, takes the form that ScoreSubmitter posts (the game reaches it through the
// JVM's proxy setting), keeps and prints each submission, and answers a body that begins
// with a three-digit status and a message. A form without the player or the score gets 400.
// Start: java -cp target/classes ScoreServer [port]   (port 8088 when none is given)
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
  // each a Hashtable of one submission's form fields
  public final Vector submissions = new Vector();
  private HttpServer server;

  public ScoreServer(int port) throws IOException
  {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    this.server.createContext("/", this);
    this.server.start();
  }

  public int getPort()
  {
    return this.server.getAddress().getPort();
  }

  public void stop()
  {
    this.server.stop(0);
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

  public static void main(String[] args) throws IOException
  {
    ScoreServer scores = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    System.out.println("ScoreServer: stand-in listening on 127.0.0.1:" + scores.getPort());
  }
}
