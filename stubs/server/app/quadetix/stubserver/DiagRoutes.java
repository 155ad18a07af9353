/*
 * Stand-in for the diagnostics relay (relay.example/diag/v1/): it takes crash reports and usage
 * days as JSON and debug logs as text, keeps what it received, and answers a log with the report
 * code its reader would quote.
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiagRoutes
{
  private static final SecureRandom RANDOM = new SecureRandom();

  /** What arrived, in order: "crash", "usage" or "log", a space, then the body. */
  public static final List<String> sReceived = new CopyOnWriteArrayList<>();

  private DiagRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("relay.example", "/diag/v1/", DiagRoutes::serve);
  }

  private static void serve(HttpExchange exchange) throws IOException
  {
    final String kind = exchange.getRequestURI().getPath().substring("/diag/v1/".length());
    final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try
    {
      if (!exchange.getRequestMethod().equals("POST"))
        StandInServer.send(exchange, 405, "text/plain", new byte[0]);
      else if (kind.equals("crash") && new JSONObject(body).has("trace")
               || kind.equals("usage") && new JSONObject(body).has("c"))
      {
        sReceived.add(kind + " " + body);
        StandInServer.send(exchange, 204, "text/plain", new byte[0]);
      }
      else if (kind.equals("log") && !body.isEmpty())
      {
        sReceived.add(kind + " " + body);
        final String code = String.format("RG-%06d", RANDOM.nextInt(1_000_000));
        StandInServer.send(exchange, 200, "application/json",
            new JSONObject().put("code", code).toString().getBytes(StandardCharsets.UTF_8));
      }
      else
        StandInServer.send(exchange, 400, "text/plain", new byte[0]);
    }
    catch (JSONException e)
    {
      StandInServer.send(exchange, 400, "text/plain", new byte[0]);
    }
  }
}
