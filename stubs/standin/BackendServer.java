package standin;

import com.arcsoft.face.FaceEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on this machine that
 * answers every address the app posts to (see com.meltavan.zhly.Api.kt), computing each answer from the
 * request and its data file, backend.json beside this file (one hotel account, its districts, its rooms with
 * their occupants, the employee photos). Uploaded photos are kept in memory. Start: BackendServer.start(port).
 */
public class BackendServer {
    private static final String[] LOGIN_FIELDS = {"lvmc", "lvbm", "dqrq", "wzrzzt", "lgzt", "phone", "xm", "appdqrq",
            "token", "lgjd", "lgwd", "hylx"};
    private static final String[] MINE_FIELDS = {"lvmc", "appdqrq", "lvbm", "ssds", "ssqx", "xxdz", "dqrq"};

    private final HttpServer http;
    public JSONObject data;
    /** The paths asked for, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port) throws IOException, JSONException {
        reset();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) throws IOException, JSONException {
        return new BackendServer(port);
    }

    public String base() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** Back to the data file. */
    public void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/backend.json")), StandardCharsets.UTF_8));
        calls.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        calls.add(path);
        byte[] answer;
        try {
            if (path.equals("download/zhly.apk")) {
                answer = new byte[200_000];
            } else {
                String body = read(exchange.getRequestBody());
                answer = answer(path, body.startsWith("{") ? new JSONObject(body) : form(body)).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
        } catch (JSONException | IllegalArgumentException e) {
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static JSONObject form(String body) throws IOException, JSONException {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private JSONObject answer(String path, JSONObject request) throws IOException, JSONException {
        JSONObject account = data.getJSONObject("account");
        switch (path) {
            case "login": {
                JSONObject login = new JSONObject(request.getString("data"));
                if (!account.getString("phone").equals(login.optString("phone"))) return status("0001", "账号不存在");
                if (!account.getString("password").equals(login.optString("password"))) return status("0002", "密码错误");
                if (account.getString("appdqrq").compareTo(LocalDate.now().toString()) < 0) {
                    return status("0003", "app服务已到期");
                }
                return copy(account, LOGIN_FIELDS, status("0000", "登录成功"));
            }
            case "allPhoto":
            case "addEmployees": {
                JSONArray photos = data.getJSONArray("photos");
                JSONArray added = request.optJSONArray("piclist");
                for (int i = 0; added != null && i < added.length(); i++) {
                    photos.put(new JSONObject().put("zpxx", added.getJSONObject(i).getString("zpxx")));
                }
                return status("0000", added == null ? "获取成功" : "添加成功").put("piclist", photos)
                        .put("updatetime", LocalDateTime.now().withNano(0).toString());
            }
            case "upApp": {
                JSONObject version = data.getJSONObject("version");
                return status("0000", "").put("bbh", version.getString("bbh")).put("sfqz", version.getString("sfqz"))
                        .put("url", base() + "download/zhly.apk");
            }
            case "localeList":
                return status("0000", "").put("result", data.getJSONArray("districts"));
            case "localeRoomInfo":
                return roomInfo(request.optString("locale"));
            case "roomList": {
                JSONArray rooms = new JSONArray(data.getJSONArray("rooms").toString());
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    room.put("rzrs", String.valueOf(room.getJSONArray("rzxx").length()));
                }
                return status("0000", "").put("rooms", rooms);
            }
            case "mineInfo":
                return copy(account, MINE_FIELDS, status("0000", ""));
            case "loginOut":
                return status("0000", "已退出登录");
            case "checkPeople": {
                int[] face1 = face(request.getString("face1")), face2 = face(request.getString("face2"));
                if (face1 == null || face2 == null) return new JSONObject().put("error", "1").put("message", "图片无法识别");
                return new JSONObject().put("error", "0").put("result", String.valueOf(FaceEngine.compareFaceFeature(face1, face2)));
            }
            default:
                return status("0404", "no such address: " + path);
        }
    }

    private static JSONObject copy(JSONObject from, String[] fields, JSONObject to) throws JSONException {
        for (String field : fields) to.put(field, from.getString(field));
        return to;
    }

    /** The counts of the home page, for the rooms of one district (all of them when locale is empty). */
    private JSONObject roomInfo(String locale) throws JSONException {
        int rooms = 0, reserved = 0, leaving = 0, guests = 0, empty = 0, occupied = 0;
        JSONArray all = data.getJSONArray("rooms");
        for (int i = 0; i < all.length(); i++) {
            JSONObject room = all.getJSONObject(i);
            if (!locale.isEmpty() && !locale.equals(room.getString("bmdm"))) continue;
            int count = room.getJSONArray("rzxx").length();
            String state = room.getString("fjzt");
            rooms++;
            guests += count;
            if (count > 0) occupied++;
            if (state.equals("预订")) reserved++;
            if (state.equals("待离店")) leaving++;
            if (state.equals("空房")) empty++;
        }
        return status("0000", "").put("dzrs", reserved).put("dlrs", leaving).put("rzrs", guests).put("kfjs", empty)
                .put("rzl", (rooms == 0 ? 0 : occupied * 100 / rooms) + "%");
    }

    /** A data:image/...;base64 URI as FEATURE_SIZE x FEATURE_SIZE ARGB pixels; null when it is no image. */
    private static int[] face(String uri) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(uri.substring(uri.indexOf(',') + 1))));
        if (image == null) return null;
        int size = FaceEngine.FEATURE_SIZE;
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, size, size, null);
        g.dispose();
        return scaled.getRGB(0, 0, size, size, null, 0, size);
    }
}
