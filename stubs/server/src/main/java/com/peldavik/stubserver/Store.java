/* Stand-in for the app's servers: the in-memory data and the REST calls of PeldavikClient, the topic file
   upload and download, and the Parse installations that push subscriptions save. */
package com.peldavik.stubserver;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps users, companies, rooms, topics, comments, files, mentions and read marks in memory, and
 * numbers users, companies, rooms, topics, comments, mentions and files from one shared counter.
 * handle answers each request by its path: configuration, sign-in, registration, file and Parse
 * paths need no token, and the remaining paths first resolve the token param to a user. As state
 * changes, it publishes room and user events through the Pusher server. load empties every map and
 * rebuilds them from a seed. handle and load are both synchronized on the store, so two requests
 * never run at once. Parse installations are kept as plain JSON objects keyed by their objectId.
 */
class Store {

  static final int PAGE = 20;
  static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]+");

  static class User { int id; String email, password, name, avatar = "", token; Set<Integer> companies = new LinkedHashSet<>(); }
  static class Company { int id; String name, avatar = ""; Set<Integer> admins = new LinkedHashSet<>(); }
  static class Room {
    int id, companyId, type; String name, channel, code, avatar = ""; boolean approval;
    Set<Integer> members = new LinkedHashSet<>(), pending = new LinkedHashSet<>(); Set<String> invited = new LinkedHashSet<>();
  }
  static class Topic { int id, roomId; String title, description; }
  static class Comment { int id, topicId, userId; String message, uniqueId; Date at; }
  /** An uploaded file; also a multipart file part (name, type, data). */
  static class StoredFile { int id, topicId, userId; String name, type; byte[] data; Date at; }
  static class Mention { int id, userId, commentId; boolean read; }
  static class Fail extends Exception { final int code; Fail(int code) { super("HTTP " + code); this.code = code; } }

  final Map<Integer, User> users = new TreeMap<>();
  final Map<Integer, Company> companies = new TreeMap<>();
  final Map<Integer, Room> rooms = new TreeMap<>();
  final Map<Integer, Topic> topics = new TreeMap<>();
  final Map<Integer, Comment> comments = new TreeMap<>();
  final Map<Integer, StoredFile> files = new TreeMap<>();
  final Map<Integer, Mention> mentions = new TreeMap<>();
  /** "userId:topicId" to the last comment id the user has read in the topic. */
  final Map<String, Integer> lastRead = new HashMap<>();
  final Map<String, JSONObject> installations = new LinkedHashMap<>();
  private final PusherServer pusher;
  private int seq;
  private String base;

  Store(PusherServer pusher) {
    this.pusher = pusher;
  }

  /** Empties everything, then reads the seed (see seed.json). */
  synchronized void load(JSONObject seed) throws Exception {
    for (Map<?, ?> m : new Map<?, ?>[] {users, companies, rooms, topics, comments, files, mentions, lastRead, installations}) {
      m.clear();
    }
    seq = 0;
    List<Integer> companyIds = new ArrayList<>();
    JSONArray a = seed.getJSONArray("companies");
    for (int i = 0; i < a.length(); i++) {
      Company c = new Company();
      c.id = ++seq;
      c.name = a.getJSONObject(i).getString("name");
      companies.put(c.id, c);
      companyIds.add(c.id);
    }
    a = seed.getJSONArray("users");
    for (int i = 0; i < a.length(); i++) {
      JSONObject j = a.getJSONObject(i);
      User u = newUser(j.getString("email"), j.getString("password"));
      u.name = j.optString("name", u.name);
      JSONArray cs = j.getJSONArray("companies");
      for (int k = 0; k < cs.length(); k++) {
        u.companies.add(companyIds.get(cs.getInt(k) - 1));
      }
    }
    for (int i = 0; i < seed.getJSONArray("companies").length(); i++) {
      JSONArray admins = seed.getJSONArray("companies").getJSONObject(i).optJSONArray("admins");
      for (int k = 0; admins != null && k < admins.length(); k++) {
        companies.get(companyIds.get(i)).admins.add(byEmail(admins.getString(k)).id);
      }
    }
    long time = System.currentTimeMillis() - 3600000L;
    a = seed.getJSONArray("rooms");
    for (int i = 0; i < a.length(); i++) {
      JSONObject j = a.getJSONObject(i);
      Room r = newRoom(j.getString("name"), companyIds.get(j.getInt("company") - 1), 0);
      r.code = j.optString("code", r.code);
      r.approval = j.optBoolean("approval");
      JSONArray ms = j.getJSONArray("members");
      for (int k = 0; k < ms.length(); k++) {
        r.members.add(byEmail(ms.getString(k)).id);
      }
      JSONArray ts = j.optJSONArray("topics");
      for (int k = 0; ts != null && k < ts.length(); k++) {
        JSONObject tj = ts.getJSONObject(k);
        Topic t = newTopic(r, tj.getString("title"), tj.optString("description"));
        JSONArray cs = tj.optJSONArray("comments");
        for (int n = 0; cs != null && n < cs.length(); n++) {
          Comment c = newComment(byEmail(cs.getJSONObject(n).getString("by")), t, cs.getJSONObject(n).getString("message"), "");
          c.at = new Date(time += 60000L);
        }
      }
    }
  }

  /**
   * Serves one request. Params holds the query and the form fields (and text parts), parts the
   * multipart files. Answers a JSONObject, a String, or a StoredFile (a download).
   */
  synchronized Object handle(String method, String path, Map<String, String> p, Map<String, StoredFile> parts, String body, String base) throws Exception {
    this.base = base;
    Matcher m;
    if (path.equals("/configuration")) {
      return new JSONObject().put("base_url", base).put("postcomment", base + "/api/v1/mobile/postcomment");
    } else if (path.equals("/users/sign_in.json")) {
      User u = byEmail(p.get("user[email]"));
      if (u == null || !u.password.equals(p.get("user[password]"))) {
        return new JSONObject().put("success", false).put("message", "Invalid email or password.");
      }
      return new JSONObject().put("success", true).put("token", token(u));
    } else if (path.equals("/users.json")) {
      return register(str(p, "user[email]").trim().toLowerCase(Locale.ROOT), str(p, "user[password]"), str(p, "user[password_confirmation]"));
    } else if (path.equals("/user/forget.json")) {
      boolean known = byEmail(p.get("email")) != null;
      return new JSONObject().put("results", known ? "success" : "failed")
          .put("message", known ? "Instructions to reset the password were sent to " + p.get("email") : "Email not found");
    } else if ((m = Pattern.compile("/files/(\\d+)(/.*)?").matcher(path)).matches()) {
      return found(files.get(Integer.parseInt(m.group(1))));
    } else if ((m = Pattern.compile("/parse/classes/_Installation(?:/(\\w+))?").matcher(path)).matches()) {
      return installation(method, m.group(1), new JSONObject(body.isEmpty() ? "{}" : body));
    } else if (path.startsWith("/parse/")) {
      return new JSONObject();
    } else if ((m = Pattern.compile("/api/v1/mobile/topic/(\\d+)/comment/(\\d+)/token/([^/]+)").matcher(path)).matches()) {
      return lastComments(auth(m.group(3)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), num(p, "mention_id"));
    }
    User me = auth(p.get("token"));
    if ((m = Pattern.compile("/e/([^/]+)").matcher(path)).matches()) {
      return join(me, m.group(1));
    } else if ((m = Pattern.compile("/api/v1/mobile/room/(\\d+)").matcher(path)).matches()) {
      return new JSONObject().put("results", roomJson(member(me, Integer.parseInt(m.group(1))), me, num(p, "topic_id")));
    } else if ((m = Pattern.compile("/api/v1/mobile/room/(\\d+)/topic/create").matcher(path)).matches()) {
      Room r = member(me, Integer.parseInt(m.group(1)));
      if (str(p, "title").trim().isEmpty()) {
        throw new Fail(422);
      }
      Topic t = newTopic(r, p.get("title").trim(), str(p, "description"));
      emit(r.channel, "newtopic", new JSONObject().put("topic_id", t.id).put("title", t.title)
          .put("description", t.description).put("room_id", r.id));
      return new JSONObject().put("results", new JSONObject().put("topic", new JSONObject().put("id", t.id)));
    } else if ((m = Pattern.compile("/api/v1/mobile/topic/(\\d+)/upload").matcher(path)).matches()) {
      int topicId = Integer.parseInt(m.group(1));
      if (topicId > 0) {
        member(me, found(topics.get(topicId)).roomId);
      }
      return new JSONObject().put("results", new JSONObject().put("url", store(me, topicId, found(parts.get("file")))));
    } else if ((m = Pattern.compile("/api/v1/mobile/topic/get(Files|Links)/(\\d+)").matcher(path)).matches()) {
      Topic t = found(topics.get(Integer.parseInt(m.group(2))));
      member(me, t.roomId);
      return m.group(1).equals("Files") ? topicFiles(t) : topicLinks(t);
    } else if ((m = Pattern.compile("/api/v1/mobile/readnotif/(\\d+)").matcher(path)).matches()) {
      Topic t = found(topics.get(Integer.parseInt(m.group(1))));
      member(me, t.roomId);
      int last = 0;
      for (Comment c : comments.values()) {
        if (c.topicId == t.id) {
          last = c.id;
          for (Mention mn : mentions.values()) {
            mn.read |= mn.commentId == c.id && mn.userId == me.id;
          }
        }
      }
      lastRead.put(me.id + ":" + t.id, last);
      emit(me.email, "clearNotifTopic", new JSONObject().put("room_id", t.roomId).put("topic_id", t.id));
      return success();
    }
    switch (path) {
      case "/api/v1/mobile/rooms_only": {
        JSONArray out = new JSONArray();
        for (Room r : rooms.values()) {
          if ((r.members.contains(me.id) || r.pending.contains(me.id)) && (num(p, "company_id") == 0 || r.companyId == num(p, "company_id"))) {
            out.put(roomJson(r, me));
          }
        }
        return new JSONObject().put("results", out);
      }
      case "/api/v1/mobile/roomcreate":
      case "/api/v1/mobile/room_create_with_participant": {
        if (str(p, "name").trim().isEmpty() || !me.companies.contains(num(p, "company_id"))) {
          throw new Fail(422);
        }
        boolean withParticipant = path.endsWith("participant");
        Room r = newRoom(p.get("name").trim(), num(p, "company_id"), withParticipant ? 1 : 0);
        r.members.add(me.id);
        if (withParticipant) {
          addPeople(r, str(p, "emails[]"));
        }
        return new JSONObject().put("results", new JSONObject().put("rooms", roomJson(r, me)));
      }
      case "/api/v1/mobile/roomdelete": {
        Room r = found(rooms.get(num(p, "room_id")));
        if (!r.members.remove(me.id) && !r.pending.remove(me.id)) {
          throw new Fail(403);
        }
        if (r.members.isEmpty()) {
          for (Topic t : new ArrayList<>(topics.values())) {
            if (t.roomId == r.id) {
              removeTopic(t);
            }
          }
          rooms.remove(r.id);
        }
        emit(me.email, "deleteRoom", new JSONObject().put("room_id", r.id));
        return success();
      }
      case "/api/v1/mobile/invite": {
        Room r = member(me, num(p, "room_id"));
        JSONArray people = new JSONArray();
        JSONObject person = addPeople(r, str(p, "username_visual"));
        if (person != null) {
          people.put(new JSONObject().put("username_visual", person.get("username")).put("email", person.get("email"))
              .put("avatar", person.get("avatar")).put("is_registered", person.get("is_registered")));
        }
        return new JSONObject().put("results", new JSONObject().put("people", people));
      }
      case "/api/v1/mobile/listPeople": {
        Room r = member(me, num(p, "room_id"));
        JSONArray people = new JSONArray(), pending = new JSONArray();
        for (int id : r.members) {
          people.put(person(users.get(id)));
        }
        for (String email : r.invited) {
          people.put(new JSONObject().put("username", email).put("email", email).put("avatar", "").put("is_registered", false));
        }
        for (int id : r.pending) {
          pending.put(person(users.get(id)));
        }
        return new JSONObject().put("results", new JSONObject().put("people", people).put("people_pending_approval", pending));
      }
      case "/api/v1/mobile/topics": {
        Room r = member(me, num(p, "room_id"));
        JSONArray out = new JSONArray();
        for (Topic t : topics.values()) {
          if (t.roomId == r.id) {
            out.put(new JSONObject().put("id", t.id).put("title", t.title).put("comment_unread", unread(me, t)));
          }
        }
        return new JSONObject().put("results", new JSONObject().put("topics", out));
      }
      case "/api/v1/mobile_topic/topicdelete": {
        Topic t = found(topics.get(num(p, "topic_id")));
        Room r = member(me, t.roomId);
        removeTopic(t);
        emit(r.channel, "deleteTopic", new JSONObject().put("topic_id", t.id));
        return success();
      }
      case "/api/v1/mobile/postcomment":
        return postComment(me, found(topics.get(num(p, "topic_id"))), str(p, "comment"), str(p, "unique_id"));
      case "/api/v1/mobile/commentdelete": {
        Comment c = found(comments.get(num(p, "comment_id")));
        if (c.userId != me.id) {
          throw new Fail(403);
        }
        comments.remove(c.id);
        mentions.values().removeIf(mn -> mn.commentId == c.id);
        emit(rooms.get(topics.get(c.topicId).roomId).channel, "delete", new JSONObject().put("comment_id", c.id).put("topic_id", c.topicId));
        return success();
      }
      case "/api/v1/mobile/user/change_username_visual": {
        boolean ok = !str(p, "username_visual").trim().isEmpty();
        if (ok) {
          me.name = p.get("username_visual").trim();
        }
        return new JSONObject().put("results", new JSONObject().put("status", ok ? "success" : "failed")
            .put("user", new JSONObject().put("username_visual", me.name)));
      }
      case "/api/v1/mobile/user/change_password": {
        if (!me.password.equals(p.get("old_password")) || str(p, "new_password").length() < 6) {
          return new JSONObject().put("results", "failed").put("message", "Wrong old password or new password too short");
        }
        me.password = p.get("new_password");
        return success();
      }
      case "/api/v1/mobile/room/change_room_avatar":
        member(me, num(p, "room_id")).avatar = str(p, "room_avatar");
        return new JSONObject().put("status", "success");
      case "/api/v1/mobile/user/change_avatar":
        me.avatar = store(me, 0, found(parts.get("avatar")));
        return new JSONObject().put("status", "success");
      case "/api/v1/mobile/user/check_user":
        return new JSONObject().put("results", new JSONObject().put("email", me.email).put("username_visual", me.name).put("avatar", avatar(me)));
      case "/api/v1/mobile/load_room_calls":
        return new JSONObject().put("results", mentionedRooms(me, num(p, "company_id")));
      case "/api/v1/mobile/user/get_companies": {
        JSONArray out = new JSONArray();
        for (int id : me.companies) {
          Company c = companies.get(id);
          int count = 0;
          for (Mention mn : mentions.values()) {
            count += mn.userId == me.id && !mn.read && roomOf(comments.get(mn.commentId)).companyId == id ? 1 : 0;
          }
          out.put(new JSONObject().put("id", c.id).put("name", c.name).put("avatar_url", c.avatar).put("unread_mention", count));
        }
        return new JSONObject().put("results", new JSONObject().put("companies", out));
      }
      case "/api/v1/mobile/user/check_pending": {
        boolean pending = false;
        for (Room r : rooms.values()) {
          pending |= r.members.contains(me.id) && !r.pending.isEmpty();
        }
        return new JSONObject().put("results", new JSONObject().put("pending", pending));
      }
      case "/api/v1/mobile/user/company_members": {
        Company c = found(companies.get(num(p, "company_id")));
        if (!me.companies.contains(c.id)) {
          throw new Fail(403);
        }
        JSONArray out = new JSONArray();
        for (User u : users.values()) {
          if (u.companies.contains(c.id)) {
            boolean pending = false;
            for (Room r : rooms.values()) {
              pending |= r.companyId == c.id && r.pending.contains(u.id);
            }
            out.put(new JSONObject().put("display_name", u.name).put("email", u.email).put("avatar", u.avatar)
                .put("is_pending", pending).put("is_admin", c.admins.contains(u.id)));
          }
        }
        return new JSONObject().put("data", out);
      }
      default:
        throw new Fail(404);
    }
  }

  private Object register(String email, String password, String confirmation) throws Exception {
    if (byEmail(email) != null) {
      return "0";
    }
    String[] error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? new String[] {"email", "is invalid"}
        : password.length() < 6 ? new String[] {"password", "is too short (minimum is 6 characters)"}
        : !password.equals(confirmation) ? new String[] {"password_confirmation", "doesn't match Password"} : null;
    if (error != null) {
      return new JSONObject().put("errors", new JSONObject().put(error[0], new JSONArray().put(error[1])));
    }
    User u = newUser(email, password);
    for (Room r : rooms.values()) {
      if (r.invited.remove(email)) {
        r.members.add(u.id);
        u.companies.add(r.companyId);
      }
    }
    return new JSONObject().put("results", new JSONObject().put("token", token(u)));
  }

  private JSONObject join(User me, String code) throws Exception {
    Room room = null;
    for (Room r : rooms.values()) {
      room = r.code.equals(code) ? r : room;
    }
    found(room);
    JSONObject results = new JSONObject().put("success", true);
    if (!room.members.contains(me.id)) {
      me.companies.add(room.companyId);
      if (room.approval) {
        room.pending.add(me.id);
        results.put("message", "This room needs approval: your request waits for a member to accept it");
      } else {
        room.members.add(me.id);
        emit(room.channel, "newPeople", person(me));
        emit(me.email, "newRoom", roomJson(room, me));
      }
    }
    return new JSONObject().put("results", results.put("approved", room.members.contains(me.id)).put("room", roomJson(room, me)));
  }

  /** Adds an e-mail to the room: a user as member (approving a pending one), else as an invited address. */
  private JSONObject addPeople(Room r, String email) throws Exception {
    email = email.trim().toLowerCase(Locale.ROOT);
    User u = byEmail(email);
    JSONObject person;
    if (u != null) {
      person = person(u);
      if (r.members.contains(u.id)) {
        return person;
      }
      r.pending.remove(u.id);
      r.members.add(u.id);
      u.companies.add(r.companyId);
      emit(u.email, "newRoom", roomJson(r, u));
    } else if (email.matches("[^@\\s]+@[^@\\s]+")) {
      person = new JSONObject().put("username", email).put("email", email).put("avatar", "").put("is_registered", false);
      if (!r.invited.add(email)) {
        return person;
      }
    } else {
      return null;
    }
    emit(r.channel, "newPeople", person);
    return person;
  }

  private JSONObject postComment(User me, Topic t, String message, String uniqueId) throws Exception {
    Room r = member(me, t.roomId);
    Comment c = null;
    for (Comment o : comments.values()) {
      c = !uniqueId.isEmpty() && o.topicId == t.id && o.userId == me.id && uniqueId.equals(o.uniqueId) ? o : c;
    }
    if (c == null) {
      c = newComment(me, t, message, uniqueId);
      for (Mention mn : mentions.values()) {
        if (mn.commentId == c.id && users.get(mn.userId).token != null) {
          emit(users.get(mn.userId).token, "callnewmessage", new JSONObject().put("room_id", r.id).put("topic_id", t.id));
        }
      }
    }
    emit(r.channel, "postcomment", new JSONObject().put("comment_id", c.id).put("topic_id", t.id).put("comment", c.message)
        .put("username", me.name).put("username_real", me.email).put("created_at", date(c.at)).put("unique_id", c.uniqueId)
        .put("username_avatar", avatar(me)));
    return success();
  }

  private JSONObject lastComments(User me, int topicId, int lastCommentId, int mentionId) throws Exception {
    Mention mention = mentions.get(mentionId);
    if (mention != null && mention.userId == me.id) {
      mention.read = true;
    }
    List<Comment> list = new ArrayList<>();
    if (topicId == 0) {
      for (Comment c : comments.values()) {
        if (c.id > lastCommentId && roomOf(c).members.contains(me.id)) {
          list.add(c);
        }
      }
    } else {
      Topic t = found(topics.get(topicId));
      member(me, t.roomId);
      List<Comment> all = new ArrayList<>();
      for (Comment c : comments.values()) {
        if (c.topicId == t.id && (lastCommentId == 0 || c.id < lastCommentId)) {
          all.add(c);
        }
      }
      int start = Math.max(0, all.size() - PAGE);
      for (int i = 0; lastCommentId == 0 && mention != null && i < start; i++) {
        start = all.get(i).id == mention.commentId ? i : start;
      }
      list = all.subList(start, all.size());
    }
    JSONArray out = new JSONArray();
    for (Comment c : list) {
      User u = users.get(c.userId);
      out.put(new JSONObject().put("id", c.id).put("message", c.message).put("username_as", u.name)
          .put("username_real", u.email).put("unique_id", c.uniqueId).put("user_avatar", avatar(u)).put("created_at", date(c.at)));
    }
    return new JSONObject().put("results", new JSONObject().put("comments", out));
  }

  private JSONObject topicFiles(Topic t) throws Exception {
    JSONArray out = new JSONArray();
    for (StoredFile f : files.values()) {
      if (f.topicId == t.id) {
        out.put(new JSONObject().put("name", URLEncoder.encode(f.name, "UTF-8")).put("username", users.get(f.userId).name)
            .put("urlDownload", "/files/" + f.id + "/" + URLEncoder.encode(f.name, "UTF-8")).put("uploaded_at", date(f.at)));
      }
    }
    return new JSONObject().put("results", new JSONObject().put("files", out));
  }

  /** The URLs found in the topic's comments, leaving out the links to files stored here. */
  private JSONObject topicLinks(Topic t) throws Exception {
    JSONArray out = new JSONArray();
    for (Comment c : comments.values()) {
      Matcher m = URL.matcher(c.topicId == t.id ? c.message : "");
      while (m.find()) {
        if (!m.group().matches("https?://[^/]+/files/\\d+/.*")) {
          out.put(new JSONObject().put("url", m.group()).put("sender", users.get(c.userId).name).put("shared_at", date(c.at)));
        }
      }
    }
    return new JSONObject().put("results", new JSONObject().put("links", out));
  }

  /** One entry per room of the company holding mentions of the user: its latest mention and the unread count. */
  private JSONArray mentionedRooms(User me, int companyId) throws Exception {
    Map<Integer, JSONObject> byRoom = new LinkedHashMap<>();
    for (Mention mn : mentions.values()) {
      Comment c = comments.get(mn.commentId);
      Room r = roomOf(c);
      if (mn.userId != me.id || r.companyId != companyId || !r.members.contains(me.id)) {
        continue;
      }
      int unread = byRoom.containsKey(r.id) ? byRoom.get(r.id).getInt("count_notif") : 0;
      byRoom.put(r.id, new JSONObject().put("id", r.id).put("name", r.name).put("last_comment_topic_id", c.topicId)
          .put("last_comment_topic_title", topics.get(c.topicId).title).put("last_comment_id", c.id).put("room_avatar", avatar(r))
          .put("last_comment_message", c.message).put("last_comment_message_time", date(c.at))
          .put("sender", users.get(c.userId).name).put("count_notif", unread + (mn.read ? 0 : 1))
          .put("company_id", r.companyId).put("mention_id", mn.id));
    }
    JSONArray out = new JSONArray();
    for (JSONObject j : byRoom.values()) {
      out.put(j);
    }
    return out;
  }

  /** A Parse installation: created, merged by installationId, updated with Parse's field operations, fetched or deleted. */
  private JSONObject installation(String method, String id, JSONObject body) throws Exception {
    Object override = body.remove("_method");
    method = override != null ? override.toString() : method;
    JSONObject inst = id == null ? null : found(installations.get(id));
    String now = iso(new Date());
    // A GET without an objectId reaches found with a null installation and answers 404 in this
    // stub, whereas Parse answers such a GET with a query result listing the installations.
    if (method.equals("GET")) {
      return found(inst);
    } else if (method.equals("DELETE")) {
      installations.remove(id);
      return new JSONObject();
    }
    for (JSONObject o : installations.values()) {
      inst = inst == null && body.has("installationId") && body.getString("installationId").equals(o.optString("installationId")) ? o : inst;
    }
    // On an update this stub answers updatedAt plus objectId and createdAt, whereas Parse answers
    // an update with updatedAt only. A create answers objectId and createdAt, as Parse does.
    JSONObject answer = new JSONObject().put("updatedAt", now);
    if (inst == null) {
      inst = new JSONObject().put("objectId", hex(10)).put("createdAt", now);
      installations.put(inst.getString("objectId"), inst);
      answer = new JSONObject();
    }
    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject op = body.optJSONObject(key);
      String kind = op == null ? "" : op.optString("__op");
      if (kind.equals("Delete")) {
        inst.remove(key);
      } else if (kind.startsWith("Add") || kind.equals("Remove")) {
        List<Object> values = new ArrayList<>();
        JSONArray old = inst.optJSONArray(key), objects = op.getJSONArray("objects");
        for (int i = 0; old != null && i < old.length(); i++) {
          values.add(old.get(i));
        }
        for (int i = 0; i < objects.length(); i++) {
          if (kind.equals("Remove")) {
            // List.remove drops only the first equal element, so a value stored twice keeps one
            // copy, unlike Parse's Remove, which takes out every instance of each listed object.
            values.remove(objects.get(i));
          } else if (kind.equals("Add") || !values.contains(objects.get(i))) {
            values.add(objects.get(i));
          }
        }
        inst.put(key, new JSONArray(values));
      } else {
        // Any other field operation, such as Increment, lands here and is stored as its operation
        // object instead of being applied, unlike Parse, which applies it to the field.
        inst.put(key, body.get(key));
      }
    }
    inst.put("updatedAt", now);
    return answer.put("objectId", inst.getString("objectId")).put("createdAt", inst.getString("createdAt"));
  }

  private User newUser(String email, String password) {
    User u = new User();
    u.id = ++seq;
    u.email = email.toLowerCase(Locale.ROOT);
    u.password = password;
    u.name = u.email.substring(0, u.email.indexOf('@'));
    users.put(u.id, u);
    return u;
  }

  private Room newRoom(String name, int companyId, int type) {
    Room r = new Room();
    r.id = ++seq;
    r.name = name;
    r.companyId = companyId;
    r.type = type;
    r.channel = "room_" + hex(12);
    r.code = hex(8);
    rooms.put(r.id, r);
    return r;
  }

  private Topic newTopic(Room r, String title, String description) {
    Topic t = new Topic();
    t.id = ++seq;
    t.roomId = r.id;
    t.title = title;
    t.description = description;
    topics.put(t.id, t);
    return t;
  }

  /** Stores the comment and a mention for every other member it names as @name. */
  private Comment newComment(User u, Topic t, String message, String uniqueId) {
    Comment c = new Comment();
    c.id = ++seq;
    c.topicId = t.id;
    c.userId = u.id;
    c.message = message;
    c.uniqueId = uniqueId;
    c.at = new Date();
    comments.put(c.id, c);
    for (int id : rooms.get(t.roomId).members) {
      if (id != u.id && message.toLowerCase(Locale.ROOT).contains("@" + users.get(id).name.toLowerCase(Locale.ROOT))) {
        Mention mn = new Mention();
        mn.id = ++seq;
        mn.userId = id;
        mn.commentId = c.id;
        mentions.put(mn.id, mn);
      }
    }
    return c;
  }

  /** Keeps the part; topic 0 (avatars) is stored but not listed. Answers the download URL. */
  private String store(User me, int topicId, StoredFile f) throws Exception {
    f.id = ++seq;
    f.topicId = topicId;
    f.userId = me.id;
    f.at = new Date();
    files.put(f.id, f);
    return base + "/files/" + f.id + "/" + URLEncoder.encode(f.name, "UTF-8");
  }

  private void removeTopic(Topic t) {
    topics.remove(t.id);
    files.values().removeIf(f -> f.topicId == t.id);
    mentions.values().removeIf(mn -> comments.get(mn.commentId).topicId == t.id);
    comments.values().removeIf(c -> c.topicId == t.id);
  }

  /**
   * A room with both key sets the client reads: last_comment_* (rooms, room info, join) and
   * last_topic_* / last_message / count_unread (room creation, the newRoom event), with its topics.
   */
  private JSONObject roomJson(Room r, User u) throws Exception {
    return roomJson(r, u, 0);
  }

  /** With a topic (the room info a mention opens), the room's last comment is that topic's. */
  private JSONObject roomJson(Room r, User u, int topicId) throws Exception {
    Comment last = null;
    int unread = 0;
    JSONArray topicRows = new JSONArray();
    for (Topic t : topics.values()) {
      if (t.roomId == r.id) {
        unread += unread(u, t);
        topicRows.put(new JSONArray().put(t.id).put(t.title).put(t.description).put(0).put(unread(u, t)));
      }
    }
    for (Comment c : comments.values()) {
      last = roomOf(c) == r && (topicId == 0 || c.topicId == topicId) ? c : last;
    }
    Topic lastTopic = last == null ? null : topics.get(last.topicId);
    return new JSONObject().put("id", r.id).put("name", r.name).put("code_en", r.channel).put("url_secret_code", base + "/e/" + r.code)
        .put("secret_code_enabled", 1).put("room_avatar", avatar(r)).put("company_id", r.companyId).put("room_type", r.type)
        .put("approved", r.members.contains(u.id)).put("count_notif", unread).put("count_unread", unread)
        .put("last_comment_topic_id", lastTopic == null ? 0 : lastTopic.id).put("last_topic_id", lastTopic == null ? 0 : lastTopic.id)
        .put("last_comment_topic_title", lastTopic == null ? "" : lastTopic.title).put("last_topic_title", lastTopic == null ? "" : lastTopic.title)
        .put("last_comment_id", last == null ? 0 : last.id)
        .put("last_comment_message", last == null ? "" : last.message).put("last_message", last == null ? "" : last.message)
        .put("last_comment_message_time", last == null ? "" : date(last.at)).put("sender", last == null ? "" : users.get(last.userId).name)
        .put("topics", topicRows);
  }

  private int unread(User u, Topic t) {
    Integer read = lastRead.get(u.id + ":" + t.id);
    int count = 0;
    for (Comment c : comments.values()) {
      count += c.topicId == t.id && c.userId != u.id && c.id > (read == null ? 0 : read) ? 1 : 0;
    }
    return count;
  }

  private JSONObject person(User u) throws Exception {
    return new JSONObject().put("username", u.name).put("email", u.email).put("avatar", u.avatar).put("is_registered", true);
  }

  /** A user's avatar as comments carry it: never empty, a user without one gets the default picture's URL. */
  private JSONObject avatar(User u) throws Exception {
    return new JSONObject().put("avatar", new JSONObject().put("url", u.avatar.isEmpty() ? base + "/files/0/avatar.png" : u.avatar));
  }

  /** A room's picture as rooms and mentions carry it: never empty, a room without one gets the default picture's URL. */
  private String avatar(Room r) {
    return r.avatar.isEmpty() ? base + "/files/0/room.png" : r.avatar;
  }

  /** Sends a Pusher event; every payload carries a timestamp. */
  private void emit(String channel, String event, JSONObject data) throws Exception {
    pusher.publish(channel, event, data.put("timestamp", System.currentTimeMillis()));
  }

  private User auth(String token) throws Fail {
    for (User u : users.values()) {
      if (u.token != null && u.token.equals(token)) {
        return u;
      }
    }
    throw new Fail(401);
  }

  private Room member(User me, int roomId) throws Fail {
    if (!found(rooms.get(roomId)).members.contains(me.id)) {
      throw new Fail(403);
    }
    return rooms.get(roomId);
  }

  private Room roomOf(Comment c) {
    return rooms.get(topics.get(c.topicId).roomId);
  }

  User byEmail(String email) {
    for (User u : users.values()) {
      if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
        return u;
      }
    }
    return null;
  }

  private static String token(User u) {
    return u.token != null ? u.token : (u.token = hex(32));
  }

  private static <T> T found(T t) throws Fail {
    if (t == null) {
      throw new Fail(404);
    }
    return t;
  }

  private static JSONObject success() throws Exception {
    return new JSONObject().put("results", "success");
  }

  private static String str(Map<String, String> p, String key) {
    return p.containsKey(key) ? p.get(key) : "";
  }

  private static int num(Map<String, String> p, String key) {
    try {
      return Integer.parseInt(str(p, key).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String hex(int length) {
    return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, length);
  }

  static String date(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(d);
  }

  private static String iso(Date d) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(d);
  }
}
