/* Stand-in for the Pusher real-time service: the Pusher protocol (version 5) over WebSocket on path
   /app/{key}, public channels only: connection, subscribe/unsubscribe, ping/pong, and events sent to the
   subscribers of a channel. */
package com.peldavik.stubserver;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import org.json.JSONObject;

class PusherServer extends WebSocketServer {

  private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
  private final AtomicInteger socketIds = new AtomicInteger();

  PusherServer(InetSocketAddress address) {
    super(address);
  }

  @Override
  public void onOpen(WebSocket socket, ClientHandshake handshake) {
    // Any application key after /app/ is accepted here, whereas the Pusher service closes the
    // connection with error 4001 for an unknown application key.
    if (!handshake.getResourceDescriptor().startsWith("/app/")) {
      socket.close(4001, "Unknown path");
      return;
    }
    subscriptions.put(socket, ConcurrentHashMap.<String>newKeySet());
    try {
      send(socket, "pusher:connection_established", null, new JSONObject()
          .put("socket_id", socketIds.incrementAndGet() + "." + System.nanoTime() % 1000000).put("activity_timeout", 120));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    subscriptions.remove(socket);
  }

  @Override
  public void onMessage(WebSocket socket, String message) {
    try {
      JSONObject m = new JSONObject(message);
      String event = m.optString("event");
      Object data = m.opt("data");
      JSONObject dataJ = data instanceof JSONObject ? (JSONObject) data : new JSONObject(data == null || data.equals("") ? "{}" : data.toString());
      Set<String> channels = subscriptions.get(socket);
      if (event.equals("pusher:ping")) {
        send(socket, "pusher:pong", null, new JSONObject());
      } else if (event.equals("pusher:subscribe") && channels != null) {
        // Any channel name is subscribed without an auth check, so private- and presence- channels
        // succeed here, whereas Pusher requires a valid auth signature for them.
        channels.add(dataJ.getString("channel"));
        send(socket, "pusher_internal:subscription_succeeded", dataJ.getString("channel"), new JSONObject());
      } else if (event.equals("pusher:unsubscribe") && channels != null) {
        channels.remove(dataJ.getString("channel"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onError(WebSocket socket, Exception e) {
    e.printStackTrace();
  }

  /** Sends the event to every connection subscribed to the channel; data goes as a JSON string. */
  void publish(String channel, String event, JSONObject data) throws Exception {
    for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
      if (e.getValue().contains(channel)) {
        send(e.getKey(), event, channel, data);
      }
    }
  }

  private static void send(WebSocket socket, String event, String channel, JSONObject data) throws Exception {
    JSONObject m = new JSONObject().put("event", event).put("data", data.toString());
    if (channel != null) {
      m.put("channel", channel);
    }
    if (socket.isOpen()) {
      socket.send(m.toString());
    }
  }
}
