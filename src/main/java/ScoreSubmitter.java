/*
 * Posts a score to a web service on a background thread. The static setters store game, player and
 * password, and buildRequest turns them plus the score into a form body and URL. restart then
 * launches a thread whose run sends one request. finished tells the caller when that attempt has
 * ended, whatever its outcome.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter
  implements Runnable
{
  /**
   * -99 marks an id as unset.
   */
  private static int gameId = -99;
  private static int sgdId = -99;
  private static int playerId = -99;
  private static String password = "";
  private static String dump = "";
  private static String rxVersion = "11";
  private static String baseUrl = "https://www.scores.example/";
  private static String submitUrl;
  public static String requestBody;
  private static String response;
  private static Thread thread = null;
  private static boolean running = false;
  public boolean finished;

  public ScoreSubmitter() {
    thread = null;
  }

  /**
   * Clearing the static thread lets startThread create a fresh thread on each call.
   */
  public final void restart() {
    this.finished = false;
    thread = null;
    startThread();
  }

  private final void startThread() {
    if (thread == null) {
      thread = new Thread(this);
      running = true;
      thread.start();
    }
  }

  public static final void setGameId(int id) {
    gameId = id;
  }

  public static final void setPlayerId(int id) {
    playerId = id;
  }

  public static final void setPassword(String value) {
    password = value;
  }

  public static final void setDump(String value) {
    dump = value;
  }

  /**
   * Returns without changing submitUrl or requestBody when an id or the password is missing, so
   * earlier values stay in place. For example, gameId 5, player 7 and password pw give a body
   * starting gid=5&cid=7&cpw=pw.
   */
  public static final void buildRequest(String pid, int score, String scp) {
    if (playerId == -99) {
      return;
    }
    if (password.length() == 0) {
      return;
    }

    if (gameId == -99) {
      return;
    }

    String str = "gid=" + gameId;
    str = str + "&cid=" + playerId;
    str = str + "&cpw=" + password;
    // sgd is sent only for a non-negative id, so the -99 default leaves it out.
    if (sgdId >= 0) {
      str = str + "&sgd=" + sgdId;
    }
    str = str + "&pid=" + pid;
    str = str + "&score=" + Integer.toString(score);
    str = str + "&scp=" + scp;
    str = str + "&rxv=" + rxVersion;
    str = str + "&dump=" + dump;
    submitUrl = baseUrl + "rxscadd.php";
    requestBody = str;
  }

  public final void run() {
    HttpConnection connection = null;
    DataInputStream input = null;
    DataOutputStream output = null;
    StringBuffer buffer = new StringBuffer();
    response = "";
    Thread current = Thread.currentThread();
    // running is cleared in the finally block, so the loop body runs once per started thread.
    while ((thread == current) && (running)) {
      try
      {
        connection = (HttpConnection)Connector.open(submitUrl);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        output = connection.openDataOutputStream();
        // The body is sent as the platform's default byte encoding of requestBody.
        output.write(requestBody.getBytes());
        output.close();
        input = new DataInputStream(connection.openInputStream());
        int ch;
        // Each byte read becomes one char, so the response is handled as single-byte text.
        while ((ch = input.read()) != -1) {
          buffer.append((char)ch);
        }
        response = buffer.toString();
        try
        {
          // status code and message are parsed but not used
          if (response != "") {
            Integer.parseInt(response.substring(0, 3));
            response.substring(4, response.length());
          }
        }
        catch (Exception e)
        {
        }
      } catch (Exception e) {
        running = false;
      }
      finally {
        try {
          if (connection != null) {
            connection.close();
          }
          connection = null;
        } catch (IOException e) {
        }
        try {
          if (input != null) {
            input.close();
          }
          input = null;
        } catch (IOException e) {
        }
        try {
          if (output != null) {
            output.close();
          }
          output = null;
        } catch (IOException e) {
        }
        running = false;
        // Set after success and failure alike, so callers polling finished learn only that the
        // attempt ended.
        this.finished = true;
      }
    }
  }
}
