/*
 * Wraps the server's mobile HTTP API so the app can call it as plain Java methods. Each instance
 * method builds an OkHttp request from a configured base URL, a path constant and the session
 * token, runs it synchronously through executeHttpRequest, and maps the JSON reply onto model
 * objects inside a PeldavikResponse. The static connect and register produce the client and its
 * token, and the static forgotPassword also runs without one. Every public instance method except
 * createPrivateChat first asks getPeldavikConfigurationValue for a value and fails with a
 * configuration message when it comes back empty. The token and configuration are fixed per
 * instance, while latestSignInToken is static and shared by all of them.
 */
package us.calnerio.android.infrastructure.restclient;

import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calnerio.android.infrastructure.configuration.PeldavikConfiguration;
import us.calnerio.model.CompanyContent;
import us.calnerio.model.MentionContent;
import us.calnerio.model.Participant;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicContent;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicLink;

import static us.calnerio.android.infrastructure.restclient.PeldavikResponse.Status.FAILED;
import static us.calnerio.android.infrastructure.restclient.PeldavikResponse.Status.SUCCEEDED;

/**
 * Client for the Peldavik mobile API. Each call blocks and returns a PeldavikResponse, and failures
 * are reported as FAILED rather than thrown, except in the static sign-in and registration
 * helpers.
 */
public class PeldavikClient {

  /**
   * Paths are relative to base_url and callers join them to it with "/". Those with %d or %s
   * placeholders are filled by String.format. Most of those without a query string take the token
   * in a form body or have it appended by hand.
   */
  static final String CHANGE_AVATAR_PATH = "api/v1/mobile/user/change_avatar";
  static final String CHANGE_PASSWORD_PATH = "api/v1/mobile/user/change_password";
  static final String CHANGE_USERNAME_PATH = "api/v1/mobile/user/change_username_visual";
  static final String CREATE_ROOM_PATH = "api/v1/mobile/roomcreate";
  /**
   * Filled with the room id, e.g. room 12 gives "api/v1/mobile/room/12/topic/create"; the token
   * travels in the POST body.
   */
  static final String CREATE_TOPIC_PATH = "api/v1/mobile/room/%d/topic/create";
  static final String DELETE_COMMENT_PATH = "api/v1/mobile/commentdelete";
  static final String DELETE_ROOM_PATH = "api/v1/mobile/roomdelete";
  static final String DELETE_TOPIC_PATH = "api/v1/mobile_topic/topicdelete";
  /**
   * Used by the static forgotPassword; like REGISTRATION_PATH and SIGN_IN_PATH it is called
   * without a token.
   */
  static final String FORGOT_PASSWORD_PATH = "user/forget.json";
  static final String GET_COMPANY_LIST = "api/v1/mobile/user/get_companies";
  /**
   * Placeholders are token then company id, so loadContact passes the encoded token first.
   */
  static final String GET_CONTACT = "api/v1/mobile/user/company_members?token=%s&company_id=%d";
  /**
   * Placeholders are room id, token and topic id, in that order.
   */
  static final String GET_ROOM_INFO_FROM_MENTION_PATH = "api/v1/mobile/room/%d?token=%s&topic_id=%d";
  static final String GET_ROOM_INFO_PATH = "api/v1/mobile/room/%d?token=%s";
  /**
   * Unlike the other paths this one starts with "/", and getStatusPendingApproval appends it to
   * base_url without adding another separator.
   */
  static final String GET_STATUS_PENDING_APPROVAL = "/api/v1/mobile/user/check_pending";
  static final String GET_USERNAME_VISUAL = "api/v1/mobile/user/check_user?token=%s";
  static final String INVITE_OTHER_USER_PATH = "api/v1/mobile/invite";
  /**
   * Filled by joinRoom with the room code and the token, producing a GET to baseUrl + "/e/" + code
   * + "?token=" + token.
   */
  static final String JOIN_ROOM_PATH = "e/%s?token=%s";
  /**
   * Placeholders are topic id, last comment id, token and mention id, e.g. 5, 40, token, 3 gives
   * "api/v1/mobile/topic/5/comment/40/token/<token>?mention_id=3".
   */
  public static final String LAST_COMMENT_PATH = "api/v1/mobile/topic/%d/comment/%d/token/%s?mention_id=%d";
  /**
   * getMentionedComments appends "&company_id=" and "&type=android" after the formatted token.
   */
  static final String LIST_MENTIONED_COMMENTS_PATH = "api/v1/mobile/load_room_calls?token=%s";
  /**
   * Token comes before the room id here, the reverse of the room-info paths.
   */
  static final String LIST_PARTICIPANTS_PATH = "api/v1/mobile/listPeople?token=%s&room_id=%d";
  static final String LIST_ROOM_PATH = "api/v1/mobile/rooms_only";
  /**
   * Files and links share one shape: topic id first, then the encoded token.
   */
  static final String LIST_TOPIC_FILES_PATH = "api/v1/mobile/topic/getFiles/%d?token=%s";
  static final String LIST_TOPIC_LINKS_PATH = "api/v1/mobile/topic/getLinks/%d?token=%s";
  static final String LIST_TOPIC_PATH = "api/v1/mobile/topics";
  /**
   * Marking a topic read is a GET, with the topic id in the path and the token in the query.
   */
  static final String MARK_TOPIC_AS_READ_PATH = "api/v1/mobile/readnotif/%d?token=%s";
  static final String POST_COMMENT_PATH = "api/v1/mobile/postcomment";
  static final String REGISTRATION_PATH = "users.json";
  static final String SIGN_IN_PATH = "users/sign_in.json";
  public static final String UPLOAD_TOPIC_FILE_PATH = "api/v1/mobile/topic/%d/upload";
  /**
   * Carries the token in the query string, so changeRoomAvatar's form body holds only the avatar
   * value and the room id.
   */
  static final String UPLOAD_ROOM_AVATAR = "api/v1/mobile/room/change_room_avatar?token=%s";

  /**
   * Static, so every client in the process sees the same value; only connect writes it, after a
   * successful sign-in, while register leaves it unchanged.
   */
  public static String latestSignInToken;
  /**
   * Log tag for the Log.d calls, several of which mask the token before logging a URL.
   */
  private final String TAG = PeldavikClient.class.getSimpleName();

  /**
   * Queried before each instance request; whether it managed to fetch decides if a call proceeds
   * or fails early.
   */
  public final PeldavikConfiguration configuration;
  /**
   * Session token returned by sign-in or registration; depending on the method it goes into a form
   * field, an encoded query parameter, or joinRoom's URL as is.
   */
  public final String token;
  /**
   * Every instance call runs synchronously on this client, so each public method blocks its
   * calling thread until the reply is read.
   */
  public final OkHttpClient httpClient;

  /**
   * Stores the three collaborators without contacting the server; the token is not checked here,
   * so a bad token only shows up as FAILED results from later calls.
   */
  public PeldavikClient(PeldavikConfiguration configuration, String token, OkHttpClient httpClient) {
    this.configuration = configuration;
    this.token = token;
    this.httpClient = httpClient;
  }

  /**
   * Signs in and returns a client bound to the token from the reply. The reply must parse as JSON
   * with a boolean success field: true stores the token in latestSignInToken and returns a client,
   * false raises InvalidCredentialException, and unparseable JSON or a missing key ends in the
   * RuntimeException after the catch. Network or status failures are raised earlier by signIn,
   * before any parsing.
   */
  public static PeldavikClient connect(PeldavikConfiguration configuration, String userEmail, String userPassword, OkHttpClient httpClient) throws InvalidCredentialException {

    // Fetches configuration before reading base_url. Unlike getPeldavikConfigurationValue, this does
    // not check isFetched before using the value.
    configuration.fetchIfNeeded();
    String signInUrl = configuration.getConfiguration("base_url");
    // base_url is passed as signIn's first argument, and signIn appends SIGN_IN_PATH itself.
    String signInResponse = signIn(signInUrl, userEmail, userPassword, httpClient);

    try {
      JSONObject signInResponseJson = new JSONObject(signInResponse);
      boolean success = signInResponseJson.getBoolean("success");
      if (success) {
          String token = signInResponseJson.getString("token");
          // Written before the client is built, so the static field holds the newest successful
          // token even if the caller drops the returned client.
          latestSignInToken = token;
          return new PeldavikClient(configuration, token, httpClient);
      } else {
        throw new InvalidCredentialException();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached only after a JSONException, since both branches of the success check leave the
    // method.
    throw new RuntimeException("Something went wrong when signing in on Peldavik");
  }

  /**
   * Creates an account and returns a client for the new token, without touching latestSignInToken.
   * A 2xx or 3xx reply is read three ways: a body of exactly "0" means the email is taken, an
   * errors object becomes ErrorOnRegistrationException, and otherwise results.token is used. Any
   * other status, an IOException or malformed JSON ends in the RuntimeException at the bottom.
   */
  public static PeldavikClient register(PeldavikConfiguration configuration, String userEmail, String userPassword, String userPasswordConfirmation, OkHttpClient httpClient) throws EmailAlreadyRegisteredException, ErrorOnRegistrationException {
    configuration.fetchIfNeeded();
    String baseUrl = configuration.getConfiguration("base_url");
    String url = baseUrl + "/" + REGISTRATION_PATH;

    // Nested user[...] field names; password and confirmation are sent as given, with no local
    // comparison.
    RequestBody requestBody = new FormEncodingBuilder()
        .add("user[email]", userEmail)
        .add("user[password]", userPassword)
        .add("user[password_confirmation]", userPasswordConfirmation)
        .build();
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();

    try {
      PeldavikRawResponse response = executeHttpRequest(httpClient, request);
      // Codes 200 to 399 count as success here; anything else skips to the RuntimeException below.
      if (response.statusCode >= 200 && response.statusCode < 400) {
        // Checked before parsing because "0" is not a JSON object, so new JSONObject("0") would
        // throw JSONException and the caller would get the generic RuntimeException instead.
        if (response.content.equals("0")) {
          throw new EmailAlreadyRegisteredException("email: has already been taken");
        }
        JSONObject responseJ = new JSONObject(response.content);
        if (responseJ.has("errors")) {
          JSONObject errorsJ = responseJ.getJSONObject("errors");
          // Only the first key and its first message are reported, e.g. {"errors":{"password":["is
          // too short"]}} gives "password: is too short". An empty errors object makes
          // keys().next() throw NoSuchElementException, which neither catch below handles.
          String type = errorsJ.keys().next();
          JSONArray contents = errorsJ.getJSONArray(type);
          String content = contents.getString(0);
          String errorMessage = type + ": " + content;
          throw new ErrorOnRegistrationException(errorMessage);
        }
        // Without errors the reply must hold results.token; a missing one throws JSONException and
        // ends in the RuntimeException.
        JSONObject resultsJ = responseJ.getJSONObject("results");
        String token = resultsJ.getString("token");
        return new PeldavikClient(configuration, token, httpClient);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached on a status outside 200 to 399 or after a caught IOException or JSONException.
    throw new RuntimeException("Error during registering.");
  }

  /**
   * Posts the email to the forgot-password endpoint, and every path ends by throwing the
   * RuntimeException, so no client is ever returned. A 2xx or 3xx reply with results and message
   * fields puts both into the exception text, e.g. "ok . sent"; an error status, IOException or
   * JSONException leaves both parts empty. It reads base_url without calling fetchIfNeeded, so the
   * configuration must already be fetched.
   */
  public static PeldavikClient forgotPassword(PeldavikConfiguration configuration, String userEmail, OkHttpClient httpClient) {
    String baseUrl = configuration.getConfiguration("base_url");
    String url = baseUrl + "/" + FORGOT_PASSWORD_PATH;

    RequestBody requestBody = new FormEncodingBuilder()
        .add("email", userEmail)
        .build();
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();

    // Start empty, so a failed request still yields the message " . ".
    String result = "";
    String message = "";
    try {
      PeldavikRawResponse response = executeHttpRequest(httpClient, request);
      if (response.statusCode >= 200 && response.statusCode < 400) {
        JSONObject responseJ = new JSONObject(response.content);
        result = responseJ.getString("results");
        message = responseJ.getString("message");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    throw new RuntimeException(result + " . " + message);

  }

  /**
   * Posts the credentials and returns the raw body for connect to parse. A status outside 200 to
   * 399, or an IOException, becomes a RuntimeException, so connect never receives a failed reply
   * as a string.
   */
  private static String signIn(String signInUrl, String email, String password, OkHttpClient httpClient) {
    String url = signInUrl + "/" + SIGN_IN_PATH;

    RequestBody requestBody = new FormEncodingBuilder()
        .add("user[email]", email)
        .add("user[password]", password)
        .build();
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();

    try {
      PeldavikRawResponse response = executeHttpRequest(httpClient, request);
      if (response.statusCode >= 200 && response.statusCode < 400) {
        return response.content;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    throw new RuntimeException("Error when signing in.");
  }

  /**
   * Loads the rooms of one company. Each entry in the results array becomes a RoomContent: id,
   * name, last topic and comment ids, unread count and company id go through typed setters, while
   * display values, including numbers and booleans turned into text, go into an attributes map.
   * Any missing key, type mismatch or network error is caught by the broad catch and fails the
   * whole list rather than skipping one room.
   */
  public PeldavikResponse<List<RoomContent>> listRooms(int activeCompanyId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    // An empty string means the configuration could not be fetched; see
    // getPeldavikConfigurationValue.
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // e.g. company 7 gives baseUrl + "/api/v1/mobile/rooms_only?token=" + encoded token +
      // "&company_id=7&type=android".
      String url = baseUrl + "/" + LIST_ROOM_PATH + "?token=" + encode(token) + "&company_id=" + activeCompanyId + "&type=android";
      // Masks the token by replacing the same encoded form that was put into the URL, so the
      // logged URL shows *** in its place.
      Log.d(TAG, "list rooms: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          // An empty body counts as failure even with a success status, since new JSONObject("")
          // would throw.
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            // Filled in reply order, so rooms keep the order the server sent.
            List<RoomContent> roomsContents = new ArrayList<>();
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONArray roomsJ = responseJ.getJSONArray("results");
            int roomCount = roomsJ.length();
            for (int i = 0; i < roomCount; i++) {
              JSONObject roomJ = roomsJ.getJSONObject(i);
              int id = roomJ.getInt("id");
              String name = roomJ.getString("name");
              String roomChannelCode = roomJ.getString("code_en");
              String roomUrlSecretCode = roomJ.getString("url_secret_code");
              // Read as an int and stored as text, so 1 becomes "1"; a non-numeric value makes
              // getInt throw and fails the whole list.
              String roomUrlSecretCodeEnabled = String.valueOf(roomJ.getInt("secret_code_enabled"));
              int lastTopicId = roomJ.getInt("last_comment_topic_id");
              String lastTopicTitle = roomJ.getString("last_comment_topic_title");
              int lastCommentId = roomJ.getInt("last_comment_id");
              String avatar = roomJ.getString("room_avatar");
              String sender = roomJ.getString("sender");
              String lastCommentMessage = roomJ.getString("last_comment_message");
              String lastCommentMessageTime = roomJ.getString("last_comment_message_time");
              int cachedUnreadCommentsCount = roomJ.getInt("count_notif");
              int companyId = roomJ.getInt("company_id");
              // A required field; it is stored in attributes as "true" or "false" through
              // Boolean.toString.
              boolean approved = roomJ.getBoolean("approved");
              int roomType = roomJ.getInt("room_type");

              // A new map per room, so no two RoomContent objects share attribute entries.
              Map<String, String> attributes = new HashMap<>();
              attributes.put("lastActiveTopic", lastTopicTitle);
              attributes.put("lastCommentMessage", lastCommentMessage);
              attributes.put("lastCommentMessageTime", lastCommentMessageTime);
              attributes.put("channelCode", roomChannelCode);
              attributes.put("urlSecretCode", roomUrlSecretCode);
              attributes.put("urlSecretCodeEnabled", roomUrlSecretCodeEnabled);
              attributes.put("avatar", avatar);
              attributes.put("sender", sender);
              attributes.put("approved", Boolean.toString(approved));
              // The int becomes text by string concatenation, e.g. 2 becomes "2".
              attributes.put("roomType", roomType+"");

              // Only the id goes into the constructor; the rest is set field by field below.
              RoomContent rc = new RoomContent(id);
              rc.setName(name);
              rc.setLastTopicId(lastTopicId);
              rc.setLastCommentId(lastCommentId);
              rc.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
              rc.setAttributes(attributes);
              rc.setCompanyId(companyId);

              roomsContents.add(rc);
            }
            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                roomsContents
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Fetches one room with a topic id in the query. The results object is mapped like a listRooms
   * entry but with fewer fields: no company id, avatar, sender, approval or room type, and only
   * three attributes. An empty body, error status or any parse failure becomes FAILED.
   */
  public PeldavikResponse<RoomContent> getRoomInfoForMention(int mentionId, int roomId, int topicId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // Argument order follows GET_ROOM_INFO_FROM_MENTION_PATH: room id, encoded token, topic id.
      String url = baseUrl + "/" + String.format(GET_ROOM_INFO_FROM_MENTION_PATH, roomId, encode(token), topicId);
      Log.d(TAG, "get room info from mention path: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            JSONObject responseJ = new JSONObject(rawResponse.content);
            // The room is a single object under results here, not an array as in listRooms.
            JSONObject roomJ = responseJ.getJSONObject("results");
            int id = roomJ.getInt("id");
            String name = roomJ.getString("name");
            String roomChannelCode = roomJ.getString("code_en");
            int lastTopicId = roomJ.getInt("last_comment_topic_id");
            String lastTopicTitle = roomJ.getString("last_comment_topic_title");
            int lastCommentId = roomJ.getInt("last_comment_id");
            String lastCommentMessage = roomJ.getString("last_comment_message");
            int cachedUnreadCommentsCount = roomJ.getInt("count_notif");

            Map<String, String> attributes = new HashMap<>();
            attributes.put("lastActiveTopic", lastTopicTitle);
            attributes.put("lastCommentMessage", lastCommentMessage);
            attributes.put("channelCode", roomChannelCode);

            RoomContent rc = new RoomContent(id);
            rc.setName(name);
            rc.setLastTopicId(lastTopicId);
            rc.setLastCommentId(lastCommentId);
            rc.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
            rc.setAttributes(attributes);

            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                rc
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Same request and mapping as getRoomInfoForMention, without the topic_id query parameter.
   * Missing keys or network errors become FAILED through the broad catch.
   */
  public PeldavikResponse<RoomContent> getRoomInfo(int roomId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // e.g. room 12 gives baseUrl + "/api/v1/mobile/room/12?token=" + encoded token.
      String url = baseUrl + "/" + String.format(GET_ROOM_INFO_PATH, roomId, encode(token));
      Log.d(TAG, "get room info: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONObject roomJ = responseJ.getJSONObject("results");
            int id = roomJ.getInt("id");
            String name = roomJ.getString("name");
            String roomChannelCode = roomJ.getString("code_en");
            int lastTopicId = roomJ.getInt("last_comment_topic_id");
            String lastTopicTitle = roomJ.getString("last_comment_topic_title");
            int lastCommentId = roomJ.getInt("last_comment_id");
            String lastCommentMessage = roomJ.getString("last_comment_message");
            int cachedUnreadCommentsCount = roomJ.getInt("count_notif");

            Map<String, String> attributes = new HashMap<>();
            attributes.put("lastActiveTopic", lastTopicTitle);
            attributes.put("lastCommentMessage", lastCommentMessage);
            attributes.put("channelCode", roomChannelCode);

            RoomContent rc = new RoomContent(id);
            rc.setName(name);
            rc.setLastTopicId(lastTopicId);
            rc.setLastCommentId(lastCommentId);
            rc.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
            rc.setAttributes(attributes);

            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                rc
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Creates a room in a company and returns it as a RoomContent. It is stricter about status than
   * most methods: anything outside 200 to 299 returns FAILED with the raw body as the message, so
   * a 3xx body reaches the caller as text. The created room sits under results.rooms and uses
   * other key names than the list endpoints: last_topic_id, last_message and count_unread.
   */
  public PeldavikResponse<RoomContent> createRoom(String roomCandidateName, String company_id) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + CREATE_ROOM_PATH;
      // Only the company id is logged; the token is in the POST body, not the URL.
      Log.d(TAG, "create room, company id: " + company_id);
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("name", roomCandidateName)
          .add("company_id", company_id)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        // A narrower range than the 200 to 399 used elsewhere, and the early return skips any JSON
        // parsing of an error body.
        if (!(rawResponse.statusCode >= 200 && rawResponse.statusCode < 300)) {
          return new PeldavikResponse<>(
              FAILED,
              rawResponse.content,
              null
          );
        }
        JSONObject responseJ = new JSONObject(rawResponse.content);
        JSONObject resultJ = responseJ.getJSONObject("results");
        // The new room is one object named rooms, not an array.
        JSONObject roomJ = resultJ.getJSONObject("rooms");
        int id = roomJ.getInt("id");
          String name = roomJ.getString("name");
          String roomChannelCode = roomJ.getString("code_en");
          int lastTopicId = roomJ.getInt("last_topic_id");
          String lastTopicTitle = roomJ.getString("last_topic_title");
          int lastCommentId = roomJ.getInt("last_comment_id");
          String lastCommentMessage =roomJ.getString("last_message");
          int  cachedUnreadCommentsCount = roomJ.getInt("count_unread");
          int roomType = roomJ.getInt("room_type");

          Map<String, String> attributes = new HashMap<>();
          attributes.put("lastActiveTopic", lastTopicTitle);
          attributes.put("lastCommentMessage", lastCommentMessage);
          attributes.put("channelCode", roomChannelCode);
          attributes.put("roomType", roomType+"");

        RoomContent rc = new RoomContent(id);
        rc.setName(name);
        rc.setLastTopicId(lastTopicId);
        rc.setLastCommentId(lastCommentId);
        rc.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
        rc.setAttributes(attributes);
        return  new PeldavikResponse<>(
              SUCCEEDED,
              "",
              rc
          );
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      // Reached only after a caught JSONException or IOException, since every other path returned
      // above.
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Deletes a room by id. Success needs both a 2xx or 3xx status and a results string equal to
   * "success". A success status with any other results value, e.g. "failed", skips the early
   * return and reaches the FAILED response after the catch blocks, as do JSON and IO errors.
   */
  public PeldavikResponse<Void> deleteRoom(int roomId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + DELETE_ROOM_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("room_id", String.valueOf(roomId))
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          // getString requires results to be present; a missing key throws JSONException and ends
          // in FAILED.
          String status = responseJ.getString("results");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else{
            // A failing status returns at once without reading the body.
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Shared fall-through for a non-"success" results value and for the caught exceptions.
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Joins a room by its code through a GET whose URL carries the code and the token as given,
   * without passing them through encode. A success needs a non-empty body whose results object has
   * success set to true; results.room is then mapped into a RoomContent with four attributes.
   * Every other outcome, including any exception, becomes FAILED.
   */
  public PeldavikResponse<RoomContent> joinRoom(String code) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // The base URL is concatenated into the format string, so any % in it would be read as a
      // placeholder by String.format.
      String url = String.format(baseUrl + "/" + JOIN_ROOM_PATH, code, token);
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONObject resultsJ = responseJ.getJSONObject("results");
            // optBoolean returns false for a missing or non-boolean field instead of throwing, so
            // a reply without success is a plain FAILED.
            if (resultsJ.optBoolean("success", false)) {
              JSONObject roomJ = resultsJ.getJSONObject("room");
              int roomId = roomJ.getInt("id");
              String roomName = roomJ.getString("name");
              String roomLastTopicTitle = roomJ.getString("last_comment_topic_title");
              int roomLastTopicId = roomJ.getInt("last_comment_topic_id");
              int roomLastCommentId = roomJ.getInt("last_comment_id");
              int roomUnreadCount = roomJ.getInt("count_notif");
              String roomChannelCode = roomJ.getString("code_en");
              String roomLastComment = roomJ.getString("last_comment_message");
              int roomType = roomJ.getInt("room_type");

              // initialize attributes
              Map<String, String> roomAttributes = new HashMap<>();
              roomAttributes.put("lastActiveTopic", roomLastTopicTitle);
              roomAttributes.put("lastCommentMessage", roomLastComment);
              roomAttributes.put("channelCode", roomChannelCode);
              roomAttributes.put("roomType", roomType+"");

              // The join reply carries no company id, so only id, name, counts and attributes are
              // set.
              RoomContent rc = new RoomContent(roomId);
              rc.setName(roomName);
              rc.setCachedUnreadCommentsCount(roomUnreadCount);
              rc.setLastTopicId(roomLastTopicId);
              rc.setLastCommentId(roomLastCommentId);
              rc.setAttributes(roomAttributes);

              response = new PeldavikResponse<>(
                  SUCCEEDED,
                  "",
                  rc
              );
            } else {
              response = new PeldavikResponse<>(
                  FAILED,
                  "",
                  null
              );
            }
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Invites one user to a room and returns the first entry of results.people as a Participant. The
   * userEmailToInvite value is sent in the username_visual field. An empty people array makes
   * getJSONObject(0) throw JSONException, which ends in the FAILED result after the catches.
   */
  public PeldavikResponse<Participant> inviteOther(int roomId, String userEmailToInvite) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + INVITE_OTHER_USER_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("room_id", String.valueOf(roomId))
          .add("username_visual", userEmailToInvite)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultJ = responseJ.getJSONObject("results");
          JSONArray peopleJ = resultJ.getJSONArray("people");
          // Only index 0 is read; any further entries in people are ignored.
          JSONObject personJ = peopleJ.getJSONObject(0);

          String userName = personJ.getString("username_visual");
          String userEmail = personJ.getString("email");
          String userAvatarUrl = personJ.getString("avatar");

          // isNull is true for both a missing key and JSON null, so either case yields false
          // instead of the JSONException getBoolean would throw.
          boolean isRegistered = !personJ.isNull("is_registered") && personJ.getBoolean("is_registered");
          Participant newParticipant = new Participant(
              userName,
              userEmail,
              userAvatarUrl,
              isRegistered
          );

          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              newParticipant
          );
        } else {
          return new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Loads a room's people and returns them inside a RoomContent carrying only the room id and the
   * participant list. A top-level error object short-circuits with its code in the message, e.g.
   * {"error":{"code":401}} gives "Error 401". Members from people are added first, then entries
   * from people_pending_approval, each tagged with its Participant.Status; both arrays must be
   * present or the call fails.
   */
  public PeldavikResponse<RoomContent> listParticipants(int roomId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // Argument order follows LIST_PARTICIPANTS_PATH: encoded token first, then room id.
      String url = baseUrl + "/" + String.format(LIST_PARTICIPANTS_PATH, encode(token), roomId);
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          // Checked before results, so an error reply returns its code instead of failing on a
          // missing results object.
          if (responseJ.has("error")) {
            int errorCode = responseJ.getJSONObject("error").getInt("code");
            return new PeldavikResponse<>(
                FAILED,
                "Error " + errorCode,
                null
            );
          }
          List<Participant> participants = new ArrayList<>();
          JSONObject resultJ = responseJ.getJSONObject("results");

          JSONArray peopleJ = resultJ.getJSONArray("people");

          int total = peopleJ.length();
                for (int i = 0; i < total; i++) {
                    JSONObject personJ = peopleJ.getJSONObject(i);
                    // This endpoint uses the username key, while inviteOther reads
                    // username_visual.
                    String userName = personJ.getString("username");
                    String userEmail = personJ.getString("email");
                    String userAvatarUrl = personJ.getString("avatar");
                    // Unlike inviteOther, is_registered is required here; a null or missing value
                    // throws and fails the call.
                    boolean isRegistered = personJ.getBoolean("is_registered");

                    participants.add(new Participant(
                            userName,
                            userEmail,
                            userAvatarUrl,
                            isRegistered,
                            Participant.Status.MEMBER
                    ));
                }

          JSONArray peoplePendingApprovalJ = resultJ.getJSONArray("people_pending_approval");

                total = peoplePendingApprovalJ.length();
                for (int i = 0; i < total; i++) {
                    JSONObject personPendingApprovalJ = peoplePendingApprovalJ.getJSONObject(i);
                    String userName = personPendingApprovalJ.getString("username");
                    String userEmail = personPendingApprovalJ.getString("email");
                    String userAvatarUrl = personPendingApprovalJ.getString("avatar");
                    boolean isRegistered = personPendingApprovalJ.getBoolean("is_registered");

                    participants.add(new Participant(
                            userName,
                            userEmail,
                            userAvatarUrl,
                            isRegistered,
                            Participant.Status.PENDING_APPROVAL
                    ));
                }
          // A fresh RoomContent with just the id, so name and counts are left unset in this
          // result.
          RoomContent rc = new RoomContent(roomId);
          rc.setParticipants(participants);
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              rc
          );
        } else {
          return new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Posts the token and room id and maps results.topics into TopicContent objects, keeping the
   * reply order. The reply's description is not read, so each topic gets an empty string; the
   * unread count comes from comment_unread. A status outside 200 to 399 returns FAILED at once,
   * while JSON or IO errors fall through to the FAILED response after the catches.
   */
  public PeldavikResponse<List<TopicContent>> listTopics(int roomId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + LIST_TOPIC_PATH;
      // The URL holds no token here, since the token is in the POST body, so it is logged
      // unmasked.
      Log.d(TAG, "list topics: " + url);
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("room_id", String.valueOf(roomId))
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultJ = responseJ.getJSONObject("results");
          List<TopicContent> result = new ArrayList<>();
          JSONArray topicsJ = resultJ.getJSONArray("topics");
          int topicsCount = topicsJ.length();
          for (int i = 0; i < topicsCount; i++) {
            JSONObject topicJ = topicsJ.getJSONObject(i);
            int topicId = topicJ.getInt("id");
            String topicTitle = topicJ.getString("title");
            String topicDescription = "";
            int topicUnreadCommentsCount = topicJ.getInt("comment_unread");

            TopicContent tc = new TopicContent(topicId);
            tc.setTitle(topicTitle);
            tc.setDescription(topicDescription);
            tc.setUnreadCommentsCount(topicUnreadCommentsCount);
            result.add(tc);
          }
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              result
          );
        } else {
          return new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Creates a topic in a room and returns the new topic's id from results.topic.id. Failure
   * results carry -1 as payload instead of null, except the configuration failure, which carries
   * null, so callers must check the status before reading the Integer.
   */
  public PeldavikResponse<Integer> createTopic(int roomId, String topicTitle, String topicDescription) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // e.g. room 12 gives baseUrl + "/api/v1/mobile/room/12/topic/create".
      String url = baseUrl + "/" + String.format(CREATE_TOPIC_PATH, roomId);
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("title", topicTitle)
          .add("description", topicDescription)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultJ = responseJ.getJSONObject("results");
          JSONObject topicJ = resultJ.getJSONObject("topic");
          int topicId = topicJ.getInt("id");
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              topicId
          );
        } else {
          return new PeldavikResponse<>(
              FAILED,
              "",
              -1
          );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          -1
      );
    }
    return response;
  }

  /**
   * Deletes a topic by id with the same success rule as deleteRoom: a results value other than
   * "success" under a 2xx or 3xx status falls through to FAILED. The path sits under
   * api/v1/mobile_topic rather than api/v1/mobile.
   */
  public PeldavikResponse<Void> deleteTopic(int topicId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + DELETE_TOPIC_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("topic_id", String.valueOf(topicId))
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.getString("results");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else{
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Marks a topic read through a GET with the topic id in the path and the encoded token in the
   * query. Success is decided as in deleteRoom: a 2xx or 3xx status and results equal to
   * "success"; anything else, including a caught exception, is FAILED.
   */
  public PeldavikResponse<Void> markTopicAsRead(int topicId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + String.format(MARK_TOPIC_AS_READ_PATH, topicId, encode(token));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.getString("results");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else{
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Loads a topic's files. Each entry's name is URL-decoded, its urlDownload is appended to
   * base_url, and uploaded_at is parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone.
   * An error object returns its code; one unparseable date or missing key fails the whole list
   * through the catches.
   */
  public PeldavikResponse<List<TopicFile>> listTopicFiles(int topicId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + String.format(LIST_TOPIC_FILES_PATH, topicId, encode(token));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          // An error object wins over any results, returning its code in the message, e.g. "Error
          // 404".
          if (responseJ.has("error")) {
            JSONObject errorCodeJ = responseJ.getJSONObject("error");
            int errorCode = errorCodeJ.getInt("code");
            return new PeldavikResponse<>(
                FAILED,
                "Error " + errorCode,
                null
            );
          }
          List<TopicFile> topicFiles = new ArrayList<>();
          JSONObject resultJ = responseJ.getJSONObject("results");
          JSONArray filesJ = resultJ.getJSONArray("files");
          int filesCount = filesJ.length();
          TopicFile tf;
          for (int i = 0; i < filesCount; i++) {
            JSONObject fileJ = filesJ.getJSONObject(i);
            String fileName = fileJ.getString("name");
            String fileUploader = fileJ.getString("username");
            String fileUrl = fileJ.getString("urlDownload");

            // Built per entry; the pattern has no zone, so times are read in the device's default
            // time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String stringFilePostedDate = fileJ.getString("uploaded_at");
            Date filePostedDate = simpleDateFormat.parse(stringFilePostedDate);
            // Joined without "/", so urlDownload must start with one, e.g. "/files/9" gives
            // baseUrl + "/files/9".
            String fullFileUrl = baseUrl + fileUrl;
            // e.g. "q3%20report.pdf" becomes "q3 report.pdf", and "+" also becomes a space; a
            // malformed "%" sequence throws IllegalArgumentException, which none of the catches
            // below handles.
            String decodedFileName = URLDecoder.decode(fileName, "UTF-8");
            tf = new TopicFile(
                decodedFileName,
                fileUploader,
                fullFileUrl,
                filePostedDate
            );
            topicFiles.add(tf);
          }
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              topicFiles
          );
        } else {
          // Unlike most methods, a failing status here carries a message for the caller to show.
          return new PeldavikResponse<>(
              FAILED,
              "Cannot connect to Peldavik Server",
              null
          );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Loads a topic's shared links from results.links, pairing each url with its sender and a
   * shared_at time parsed in the same pattern and default zone as listTopicFiles. It does not
   * check for an error object, so an error reply without results fails through the JSONException
   * catch.
   */
  public PeldavikResponse<List<TopicLink>> listTopicLinks(int topicId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + String.format(LIST_TOPIC_LINKS_PATH, topicId, encode(token));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          List<TopicLink> result = new ArrayList<>();
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultJ = responseJ.getJSONObject("results");
          JSONArray linksJ = resultJ.getJSONArray("links");
          int linksCount = linksJ.length();
          for (int i = 0; i < linksCount; i++) {
            JSONObject linkJ = linksJ.getJSONObject(i);
            String linkUrl = linkJ.getString("url");
            String sender = linkJ.getString("sender");

            // Same per-entry formatter as in listTopicFiles; a bad shared_at throws ParseException
            // and fails the whole list.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String stringPostedDate = linkJ.getString("shared_at");
            Date postedDate = simpleDateFormat.parse(stringPostedDate);
            TopicLink tl = new TopicLink(
                linkUrl,
                sender,
                postedDate
            );
            result.add(tl);
          }
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              result
          );
        } else {
          return new PeldavikResponse<>(
              FAILED,
              "Cannot connect to the server",
              null
          );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Fetches a topic's comments, with lastCommentId in the path and the mention id as a query
   * parameter. Each comment needs id, message, username_as, username_real, created_at and a nested
   * user_avatar.avatar.url; unique_id is optional and defaults to "". A missing key or bad date
   * anywhere fails the whole list, and each failure branch logs its own message.
   */
  public PeldavikResponse<List<CommentData>> getLastComments(int mentionId, int topicId, int lastCommentId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // Argument order follows LAST_COMMENT_PATH: topic id, last comment id, encoded token,
      // mention id.
      String url = baseUrl + "/" + String.format(LAST_COMMENT_PATH, topicId, lastCommentId, encode(token), mentionId);
      Log.d(TAG, "get last comment path: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultJ = responseJ.getJSONObject("results");
          List<CommentData> result = new ArrayList<>();
          JSONArray commentsJ = resultJ.getJSONArray("comments");
          int commentsCount = commentsJ.length();
          for (int i = 0; i < commentsCount; i++) {
            JSONObject commentJ = commentsJ.getJSONObject(i);
            int commentId = commentJ.getInt("id");
            String commentMessage = commentJ.getString("message");
            String commenter = commentJ.getString("username_as");
            String senderEmail = commentJ.getString("username_real");
            // optString keeps a comment without unique_id in the list, with "" as its value.
            String uniqueId = commentJ.optString("unique_id", "");
            // Both nested objects must exist; a missing or null user_avatar makes getJSONObject
            // throw and the whole call fail.
            String avatar = commentJ.getJSONObject("user_avatar").getJSONObject("avatar").getString("url");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String stringPostedDate = commentJ.getString("created_at");
            // Parsed in the device's default zone, like the file and link times.
            Date postedDate = simpleDateFormat.parse(stringPostedDate);
            result.add(new CommentData(commentId, commenter, senderEmail, commentMessage, postedDate, uniqueId, avatar));
          }
          Log.d(TAG, "successfully get last comment path");
          return new PeldavikResponse<>(
              SUCCEEDED,
              "",
              result
          );
        } else {
          Log.d(TAG, "1st failed to get last comment path");
          return new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (JSONException e) {
        Log.d(TAG, "failed JSONException");
        e.printStackTrace();
      } catch (ParseException e) {
        Log.d(TAG, "failed ParseException");
        e.printStackTrace();
      } catch (IOException e) {
        Log.d(TAG, "failed IOException");
        e.printStackTrace();
      }
      Log.d(TAG, "failed to get last comment path");
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }


  /**
   * Posts a comment to the full URL stored under the postcomment configuration key, not to a path
   * under base_url. The body carries the token, the text, the topic id and the caller's unique id.
   * The reply body is not parsed, so any 2xx or 3xx status counts as success; among the request
   * failures, only an IOException carries a message.
   */
  public PeldavikResponse<Void> postComment(String message, int topicId, String uniqueId) {
    PeldavikResponse response;
    String postCommentUrl = getPeldavikConfigurationValue(configuration, "postcomment");
    // The configuration value is used as a complete URL, so an empty value is the only case
    // rejected before the request.
    if (postCommentUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("comment", message)
          .add("topic_id", String.valueOf(topicId))
          .add("unique_id", uniqueId)
          .build();
      Request request = new Request.Builder()
          .url(postCommentUrl)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          response = new PeldavikResponse<>(
              SUCCEEDED,
              "",
              null
          );
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (IOException e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "Failed posting comment",
            null
        );
      }
    }
    return response;
  }

  /**
   * Deletes a comment by id with the same success rule as deleteRoom. The else below has no braces
   * and covers only the return statement, which still ends the method on a status outside 200 to
   * 399.
   */
  public PeldavikResponse<Void> deleteComment(int commentId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + DELETE_COMMENT_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("comment_id", String.valueOf(commentId))
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.getString("results");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Sets the visible username and returns the value the server echoes back. The status is read
   * from results.status, but results.user is read before the status check, so a reply without a
   * user object fails through the JSONException catch even when its status says success. optString
   * returns "" for a missing username_visual.
   */
  public PeldavikResponse<String> changeUsername(String newUsername) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + CHANGE_USERNAME_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("username_visual", newUsername)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          JSONObject resultsJ = responseJ.getJSONObject("results");
          // optString makes a missing status "", which is not "success" and leads to FAILED
          // without an exception.
          String status = resultsJ.optString("status", "");
          JSONObject userJ = resultsJ.getJSONObject("user");
          String usernameVisual = userJ.optString("username_visual");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                usernameVisual
            );
          }
        }else {
            return new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Sends the old and new password with the token. optString gives "" for a missing results key,
   * which is not "success" and falls through to FAILED instead of throwing.
   */
  public PeldavikResponse<Void> changePassword(String oldPassword, String newPassword) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + CHANGE_PASSWORD_PATH;
      RequestBody requestBody = new FormEncodingBuilder()
          .add("token", token)
          .add("old_password", oldPassword)
          .add("new_password", newPassword)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.optString("results", "");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else {
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Sends an avatar value and a room id as form fields, with the token in the query string.
   * Success reads a top-level status field rather than the results field deleteRoom uses; anything
   * else, including caught exceptions, becomes FAILED.
   */
  public PeldavikResponse<Void> changeRoomAvatar(String urlAvatar, int roomId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
              FAILED,
              "Couldn't get configuration from Peldavik server",
              null
      );
    } else {
      String url = baseUrl + "/" + String.format(UPLOAD_ROOM_AVATAR, encode(token));
      RequestBody requestBody = new FormEncodingBuilder()
              .add("room_avatar", urlAvatar)
              .add("room_id", String.valueOf(roomId))
              .build();
      Request request = new Request.Builder()
              .url(url)
              .post(requestBody)
              .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
          // The raw reply is printed to standard output before the status check, for every status.
          System.out.println("response " + rawResponse.content);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.optString("status", "");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                    SUCCEEDED,
                    "",
                    null
            );
          }
        }else {
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      response = new PeldavikResponse<>(
              FAILED,
              "",
              null
      );
    }
    return response;
  }

  /**
   * Uploads the file as a multipart form: an avatar part named after the file with type
   * application/octet-stream, and a token field. The file is read when OkHttp writes the body
   * during the call, so a missing or unreadable file surfaces as an IOException and a FAILED
   * result. Success reads the top-level status field, as in changeRoomAvatar.
   */
  public PeldavikResponse<Void> changeAvatar(File avatar) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + CHANGE_AVATAR_PATH;
      RequestBody requestBody = new MultipartBuilder()
          .type(MultipartBuilder.FORM)
          .addFormDataPart("avatar", avatar.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), avatar))
          .addFormDataPart("token", token)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          String status = responseJ.optString("status", "");
          if (status.equals("success")) {
            return new PeldavikResponse<>(
                SUCCEEDED,
                "",
                null
            );
          }
        }else {
            return  new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      response = new PeldavikResponse<>(
          FAILED,
          "",
          null
      );
    }
    return response;
  }

  /**
   * Loads the signed-in user's email, visible name and nested avatar.avatar.url into a Participant
   * marked as registered. An empty body, an error status or any parse error yields FAILED through
   * the same pattern as listRooms.
   */
  public PeldavikResponse<Participant> getAboutMe() {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + String.format(GET_USERNAME_VISUAL, encode(token));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONObject checkResult = responseJ.getJSONObject("results");
            String email = checkResult.getString("email");
            String usernameVisual = checkResult.getString("username_visual");
            JSONObject avatar = checkResult.getJSONObject("avatar");
            // Two levels of nesting, avatar then avatar again, before the url string; a missing
            // level fails the call.
            String avatarUrl = avatar.getJSONObject("avatar").getString("url");
            Participant aboutMe = new Participant(
                usernameVisual,
                email,
                avatarUrl,
                true
            );
            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                aboutMe
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Loads mention entries for a company from the results array. Each entry becomes a
   * MentionContent built from room, topic and comment ids, with its text fields set through the
   * builder and count_notif, company_id and mention_id kept as text in attributes, e.g. 3 becomes
   * "3". As in listRooms, one malformed entry fails the whole list.
   */
  public PeldavikResponse<List<MentionContent>> getMentionedComments(int activeCompanyId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      // e.g. company 7 gives the formatted path + "&company_id=7&type=android".
      String url = baseUrl + "/" + String.format(LIST_MENTIONED_COMMENTS_PATH, encode(token)) + "&company_id=" + activeCompanyId + "&type=android";
      Log.d(TAG, "get mentions: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            List<MentionContent> mentions = new ArrayList<>();
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONArray roomsJ = responseJ.getJSONArray("results");
            int roomCount = roomsJ.length();
            for (int i = 0; i < roomCount; i++) {
              JSONObject roomJ = roomsJ.getJSONObject(i);
              int roomId = roomJ.getInt("id");
              String roomName = roomJ.getString("name");
              int topicId = roomJ.getInt("last_comment_topic_id");
              String topicTitle = roomJ.getString("last_comment_topic_title");
              int commentId = roomJ.getInt("last_comment_id");
              String avatar = roomJ.getString("room_avatar");
              String commentMessage = roomJ.getString("last_comment_message");
              String commentMessageTime = roomJ.getString("last_comment_message_time");
              String sender = roomJ.getString("sender");
              int countNotif = roomJ.getInt("count_notif");
              int companyId = roomJ.getInt("company_id");
              int mentionId = roomJ.getInt("mention_id");

              Map<String, String> attributes = new HashMap<>();
              attributes.put("count_notif", ""+countNotif);
              attributes.put("company_id", ""+companyId);
              attributes.put("mention_id", ""+ mentionId);
              MentionContent mc = new MentionContent
                  .Builder(roomId, topicId, commentId)
                  .withAvatar(avatar)
                  .withComment(commentMessage)
                  .withCommentTime(commentMessageTime)
                  .withRoomName(roomName)
                  .withTopicName(topicTitle)
                  .withSender(sender)
                  .withAttributes(attributes)
                  .build();
              mentions.add(mc);
            }
            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                mentions
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Loads the companies visible to the token from results.companies. Each becomes a CompanyContent
   * with name, avatar URL and a count taken from unread_mention. The token is masked in the logged
   * URL as in listRooms, and every failure becomes FAILED.
   */
  public PeldavikResponse<List<CompanyContent>> getCompanies() {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
          FAILED,
          "Couldn't get configuration from Peldavik server",
          null
      );
    } else {
      String url = baseUrl + "/" + GET_COMPANY_LIST + "?token=" + encode(token);
      Log.d(TAG, "get companies: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
          .url(url)
          .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                FAILED,
                "",
                null
            );
          } else {
            List<CompanyContent> companiesContents = new ArrayList<>();
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONObject resultsJ = responseJ.getJSONObject("results");
            JSONArray companiesJ = resultsJ.getJSONArray("companies");
            int companyCount = companiesJ.length();
            for (int i = 0; i < companyCount; i++) {
              JSONObject companyJ = companiesJ.getJSONObject(i);
              int id = companyJ.getInt("id");
              String name = companyJ.getString("name");
              String avatarUrl = companyJ.getString("avatar_url");
              int countNotif = companyJ.getInt("unread_mention");

              CompanyContent  companyContent = new CompanyContent(id);
              companyContent.setName(name);
              companyContent.setAvatarUrl(avatarUrl);
              companyContent.setCountNotif(countNotif);
              companiesContents.add(companyContent);
            }
            response = new PeldavikResponse<>(
                SUCCEEDED,
                "",
                companiesContents
            );
          }
        } else {
          response = new PeldavikResponse<>(
              FAILED,
              "",
              null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
            FAILED,
            "",
            null
        );
      }
    }
    return response;
  }

  /**
   * Reads results.pending and returns it as a Boolean. An empty body, an error status or any
   * exception gives FAILED with a null payload, so callers must check the status before unboxing.
   */
  public PeldavikResponse<Boolean> getStatusPendingApproval() {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
              FAILED,
              "Couldn't get configuration from Peldavik server",
              null
      );
    } else {
      // No "/" is added because the constant already starts with one, e.g. baseUrl +
      // "/api/v1/mobile/user/check_pending?token=" + encoded token.
      String url = baseUrl + GET_STATUS_PENDING_APPROVAL + "?token=" + encode(token);
      Log.d(TAG, "get status pending approval: " + url.replace(encode(token), "***"));
      Request request = new Request.Builder()
              .url(url)
              .build();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          if (rawResponse.content.equals("")) {
            response = new PeldavikResponse<>(
                    FAILED,
                    "",
                    null
            );
          } else {
            JSONObject responseJ = new JSONObject(rawResponse.content);
            JSONObject resultsJ = responseJ.getJSONObject("results");
            Boolean statusPendingApproval = resultsJ.getBoolean("pending");
            response = new PeldavikResponse<>(
                    SUCCEEDED,
                    "",
                    statusPendingApproval
            );
          }
        } else {
          response = new PeldavikResponse<>(
                  FAILED,
                  "",
                  null
          );
        }
      } catch (Exception e) {
        e.printStackTrace();
        response = new PeldavikResponse<>(
                FAILED,
                "",
                null
        );
      }
    }
    return response;
  }

  /**
   * Renders a request body as UTF-8 text by writing it into an Okio Buffer. It expects a request
   * with a body, as the POST requests here have; a write IOException leaves the placeholder "did
   * not work".
   */
  private String bodyToString(Request request){

    String s = "did not work";
    try {
      // newBuilder().build() makes a second Request holding the same body object, so writeTo reads
      // that same body.
      Request copy = request.newBuilder().build();
      Buffer buffer = new Buffer();
      copy.body().writeTo(buffer);
      s = buffer.readUtf8();
    } catch (final IOException e) {
    }

    return s;
  }

  /**
   * Creates a room with one invited participant and returns it as createRoom does. It reads no
   * configuration and has no empty-URL check: the endpoint is a fixed absolute URL with the
   * encoded token in its query, and the name, company id and one emails[] entry go in the form
   * body. A status outside 200 to 299 returns the raw body as the failure message; a success reply
   * is mapped from results.rooms with the same keys as createRoom.
   */
  public PeldavikResponse<RoomContent> createPrivateChat(String roomCandidateName, String company_id, String email) {
    String baseUrl = "https://sandbox.messaging.example/api/v1/mobile/room_create_with_participant?token=%s";
    String url = String.format(baseUrl, encode(token));
    RequestBody requestBody = new FormEncodingBuilder()
            .add("emails[]", email)
            .add("name", roomCandidateName)
            .add("company_id", company_id)
            .build();
    Request request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();
    try {
      PeldavikRawResponse rawResponse = executeHttpRequest(request);
      if (!(rawResponse.statusCode >= 200 && rawResponse.statusCode < 300)) {
        return new PeldavikResponse<>(
                FAILED,
                rawResponse.content,
                null
        );
      }
      JSONObject responseJ = new JSONObject(rawResponse.content);
      JSONObject resultJ = responseJ.getJSONObject("results");
      // Same single-object rooms shape as the createRoom reply.
      JSONObject roomJ = resultJ.getJSONObject("rooms");
      int id = roomJ.getInt("id");
      String name = roomJ.getString("name");
      String roomChannelCode = roomJ.getString("code_en");
      int lastTopicId = roomJ.getInt("last_topic_id");
      String lastTopicTitle = roomJ.getString("last_topic_title");
      int lastCommentId = roomJ.getInt("last_comment_id");
      String lastCommentMessage =roomJ.getString("last_message");
      int  cachedUnreadCommentsCount = roomJ.getInt("count_unread");
      int roomType = roomJ.getInt("room_type");

      Map<String, String> attributes = new HashMap<>();
      attributes.put("lastActiveTopic", lastTopicTitle);
      attributes.put("lastCommentMessage", lastCommentMessage);
      attributes.put("channelCode", roomChannelCode);
      attributes.put("roomType", roomType+"");

      RoomContent rc = new RoomContent(id);
      rc.setName(name);
      rc.setLastTopicId(lastTopicId);
      rc.setLastCommentId(lastCommentId);
      rc.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
      rc.setAttributes(attributes);
      return  new PeldavikResponse<>(
              SUCCEEDED,
              "",
              rc
      );
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only after a caught JSONException or IOException.
    return new PeldavikResponse<>(
            FAILED,
            "",
            null
    );
  }

  /**
   * Loads company members from the top-level data array, not from results. Each contact becomes a
   * Participant whose status comes from is_pending, PENDING_APPROVAL when true and MEMBER
   * otherwise, with is_admin passed as the extra flag. An error object returns its code as the
   * message, as in listParticipants.
   */
  public PeldavikResponse<List<Participant>> loadContact(int companyId) {
    PeldavikResponse response;
    String baseUrl = getPeldavikConfigurationValue(configuration, "base_url");
    if (baseUrl.equals("")) {
      response = new PeldavikResponse<>(
              FAILED,
              "Couldn't get configuration from Peldavik server",
              null
      );
    } else {
      // Argument order follows GET_CONTACT: encoded token, then company id.
      String url = baseUrl + "/" + String.format(GET_CONTACT, encode(token), companyId);
      Request request = new Request.Builder()
              .url(url)
              .build();
      // Prints the URL to standard output with the encoded token masked, the same replace used by
      // the Log.d calls.
      System.out.println("devuser loadcontact url "+request.urlString().replace(encode(token), "***"));
      List<Participant> participants = new ArrayList<>();
      try {
        PeldavikRawResponse rawResponse = executeHttpRequest(request);
        if (rawResponse.statusCode >= 200 && rawResponse.statusCode < 400) {
          JSONObject responseJ = new JSONObject(rawResponse.content);
          if (responseJ.has("error")) {
            int errorCode = responseJ.getJSONObject("error").getInt("code");
            return new PeldavikResponse<>(
                    FAILED,
                    "Error " + errorCode,
                    null
            );
          }
          // Contacts are read straight from data; a reply without that array throws JSONException
          // and ends in FAILED.
          JSONArray peopleJ = responseJ.getJSONArray("data");

            int total = peopleJ.length();
            for (int i = 0; i < total; i++) {
              JSONObject personJ = peopleJ.getJSONObject(i);
              String userName = personJ.getString("display_name");
              String userEmail = personJ.getString("email");
              String userAvatarUrl = personJ.getString("avatar");
              boolean isRegistered = true;
              // Both is_pending and is_admin must be present in each entry or parsing stops. Every
              // contact is marked registered.
              boolean isPending = personJ.getBoolean("is_pending");
              boolean isAdmin = personJ.getBoolean("is_admin");

              participants.add(new Participant(
                      userName,
                      userEmail,
                      userAvatarUrl,
                      isRegistered,
                      isPending ? Participant.Status.PENDING_APPROVAL : Participant.Status.MEMBER,
                      isAdmin
              ));
            }
            return new PeldavikResponse<>(
                    SUCCEEDED,
                    "",
                    participants
            );
        } else {
          return new PeldavikResponse<>(
                  FAILED,
                  "",
                  null
          );
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      response = new PeldavikResponse<>(
              FAILED,
              "",
              null
      );
    }
    return response;
  }

  /**
   * Runs the call synchronously on this client's OkHttpClient and reads the whole body into a
   * string, which also closes the body. The status code is returned unchecked, so each caller
   * decides which codes count as success. An IOException from the network or the read goes to the
   * caller.
   */
  private PeldavikRawResponse executeHttpRequest(Request request) throws IOException {
    Response response = this.httpClient.newCall(request).execute();
    return new PeldavikRawResponse(response.code(), response.body().string());
  }

  /**
   * Static twin for the sign-in and registration helpers, which have no instance and pass their
   * OkHttpClient in.
   */
  private static PeldavikRawResponse executeHttpRequest(OkHttpClient httpClient, Request request) throws IOException {
    Response response = httpClient.newCall(request).execute();
    return new PeldavikRawResponse(response.code(), response.body().string());
  }

  /**
   * Fetches the configuration on first use, then returns "" when the fetch did not complete, so
   * callers treat "" as not configured. A fetched key whose value is itself "" is handled the same
   * way by those callers.
   */
  private static String getPeldavikConfigurationValue(PeldavikConfiguration configuration, String key) {
    configuration.fetchIfNeeded();
    if (!configuration.isFetched()) {
      return "";
    }
    return configuration.getConfiguration(key);
  }

  /**
   * Form-URL-encodes with UTF-8, so spaces become "+" and reserved characters become %XX, e.g.
   * "a/b c" gives "a%2Fb+c". Callers also use the result to find and mask the token in logged
   * URLs.
   */
  private static String encode(String toEncode) {
    String encodedToken = "";
    try {
      encodedToken = URLEncoder.encode(toEncode, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return encodedToken;
  }

  /**
   * Status and body pair returned by executeHttpRequest; the body is already fully read into a
   * String, so callers can test it for "" and parse it without touching the network again.
   */
  private static class PeldavikRawResponse {

    private final int statusCode;
    private final String content;

    private PeldavikRawResponse(int statusCode, String content) {
      this.statusCode = statusCode;
      this.content = content;
    }
  }
}
