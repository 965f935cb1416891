package chatserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/**
 * チャットサーバーの代わり (stand-in for the chat server). アプリの WebApiClient が送る
 * POST {base}api.php (フォーム: code, device_id, package_name, platform と要求ごとの値, 画像やファイルは
 * multipart の "file") に, 自分のメモリ上の状態から {"result", "error", "message", "data"} で答える.
 * アップロードされた画像などは GET {base}files/名前 で返す. ループバックだけで待ち受ける.
 * 単独で動かすとき: java -cp gson.jar stubs/server/chatserver/ChatServer.java [port] (既定 8080).
 * エラー: 11 端末が未登録 (再ログイン), 14 ポイント不足, 21 引き継ぎ先なし, 99 不正な要求.
 */
public class ChatServer {

    static final String[][] REGIONS = {
            {"13", "東京都", "1301", "新宿区", "1302", "渋谷区"},
            {"27", "大阪府", "2701", "大阪市", "2702", "堺市"},
            {"40", "福岡県", "4001", "福岡市", "4002", "北九州市"}};
    static final String[] GUIDES = {"このアプリとは", "ポイントについて", "退会について"};
    static final String[] DOCS = {"", "ガイド", "利用規約", "プライバシーポリシー", "個人情報の取り扱い"};
    static final String[] REASONS = {"", "使わなくなった", "相手が見つかった", "その他"};
    // 商品ID, ポイント, 価格(円)
    static final String[][] PRODUCTS = {{"point_100", "100", "480"}, {"point_300", "300", "1200"}, {"point_1000", "1000", "3600"}};
    static final Set<String> FORM_KEYS = Set.of("code", "device_id", "package_name", "platform", "file", "filename");
    static final int UNLOCK_POINTS = 10, IMAGE_POINTS = 5;

    /** 会員 (id "0" は運営事務局, お問い合わせの相手). p はプロフィールの値. */
    static class User {
        final String id;
        final Map<String, String> p = new HashMap<>();
        final Set<String> favorites = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), released = new HashSet<>();
        final Map<String, String> search = new HashMap<>(Map.of("sort_type", "1", "sex", "0", "min_age", "0", "max_age", "0",
                "distance_range", "0", "image_exists", "0", "keyword", ""));
        final Map<String, String> notice = new HashMap<>(Map.of("notification_flag", "1", "distance_range", "5", "sex", "0",
                "min_age", "0", "max_age", "0", "image_exists", "0", "keyword", "", "send_message_flag", "0", "message", ""));
        int points = 30;
        long lastLogin = System.currentTimeMillis();
        String popup = "";

        User(String id) {
            this.id = id;
        }
    }

    /** メッセージ. hiddenFor はそれを消した会員. */
    static class Message {
        int id, type;
        String from, to, text, image;
        long time = System.currentTimeMillis();
        boolean read;
        final Set<String> hiddenFor = new HashSet<>();
    }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String[]> visits = new ArrayList<>();   // 見た人, 見られた人, 時刻
    private final List<String[]> reports = new ArrayList<>();
    private final List<String[]> purchases = new ArrayList<>();
    private final Map<String, Integer> impressions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> ads = new LinkedHashMap<>();   // 701 の広告: ID と表示の重み (rate)
    private int nextId = 1;

    /** 設定すると, どの要求にもこの URL で強制アップデート (result 1) を返す. */
    public volatile String updateUrl;
    /** 設定すると, どの要求にもこの文で終了メッセージ (result 2, 対象 closingUserIds) を返す. */
    public volatile String closingMessage, closingUserIds = "";

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        User admin = new User("0");
        admin.p.putAll(profileDefaults());
        admin.p.putAll(Map.of("name", "運営事務局", "sex", "0", "birthday", "", "m_prefectures_id", "", "m_citys_id", ""));
        users.put("0", admin);
        seed("さくら", "2", "1995-04-05", "13", "1301", "35.69", "139.70", "映画と旅行が好きです。よろしくお願いします。");
        seed("ゆうき", "1", "1990-08-12", "13", "1302", "35.66", "139.70", "休日はカフェ巡りをしています。");
        seed("みなみ", "2", "1998-01-20", "27", "2701", "34.69", "135.50", "大阪で働いています。気軽に話しかけてください。");
        seed("けんた", "1", "1985-11-03", "40", "4001", "33.59", "130.40", "釣りとキャンプが趣味です。");
        seed("あおい", "2", "2000-06-30", "27", "2702", "34.57", "135.48", "音楽が好きな大学生です。");
        ad("1", new Color(0x3F, 0x8F, 0xE0));
        ad("2", new Color(0xF0, 0x90, 0x30));
        ad("site", new Color(0x60, 0xB0, 0x60));
        ads.put("1", "3");
        ads.put("2", "1");
    }

    /** 127.0.0.1 の port (0 なら空いている番号) で動かし始める. */
    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer(port);
        server.http.start();
        return server;
    }

    /** アプリの WebApiClient.baseUrl にする URL ("http://127.0.0.1:番号/"). */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ChatServer: " + server.url() + " (java -Dchat.server.url=" + server.url() + " でアプリを向ける)");
    }

    private void seed(String name, String sex, String birthday, String pref, String city, String lat, String lon, String intro) {
        User u = new User(String.valueOf(nextId++));
        u.p.putAll(profileDefaults());
        u.p.putAll(Map.of("name", name, "sex", sex, "birthday", birthday, "m_prefectures_id", pref, "m_citys_id", city,
                "gps_latitude", lat, "gps_longitude", lon, "self_introduction", intro, "job", "会社員", "hobby", "散歩"));
        u.p.putAll(Map.of("height", "160", "figure_type", "普通", "favorite_type", "優しい人"));
        users.put(u.id, u);
    }

    private void ad(String id, Color color) {
        BufferedImage image = new BufferedImage(640, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 640, 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put("ad" + id + ".png", png.toByteArray());
        files.put("ad" + id + ".html", ("<html><body><h1>広告 " + id + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> profileDefaults() {
        Map<String, String> p = new HashMap<>(Map.of("name", "", "sex", "1", "birthday", "1990-01-01", "m_prefectures_id", "13",
                "m_citys_id", "1301", "self_introduction", "", "image_url", "", "invitation_code", "", "height", "", "annual_income", ""));
        p.putAll(Map.of("figure_type", "", "use_custom_flag", "0", "open_name", "1", "open_area", "1", "open_age", "1",
                "open_height", "1", "open_annual_income", "1", "open_figure_type", "1", "open_user_image", "1"));
        p.putAll(Map.of("email", "", "exchange_password", "", "pass_person_com_flag", "0", "open_current_position", "0",
                "fix_position_flag", "0", "gps_gap", "0", "reg_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        return p;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type = "application/json; charset=UTF-8";
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            body = path.startsWith("/files/") ? files.get(name) : null;
            type = URLConnection.guessContentTypeFromName(name);
            if (body == null) {
                body = new byte[0];
                status = 404;
            }
        } else {
            Map<String, Object> reply;
            try {
                if (!"api.php".equals(name)) throw new IllegalArgumentException(path);
                reply = api(form(exchange));
            } catch (RuntimeException e) {
                reply = error(99, "不正なリクエストです");
            }
            body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** フォームの値. multipart のファイルは "file" (ISO-8859-1 の文字列でバイトのまま) と "filename". */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher field = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !field.find() || field.start() > split) continue;
                String value = part.substring(split + 4, part.length() - 2);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (file.find()) {
                    form.put("file", value);
                    form.put("filename", file.group(1));
                } else {
                    form.put(field.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Map<String, Object> reply(int result, String message, Map<String, Object> data) {
        return Map.of("result", result, "error", 0, "message", message, "data", data);
    }

    static Map<String, Object> error(int error, String message) {
        return Map.of("result", 0, "error", error, "message", message, "data", Map.of());
    }

    // ---------------------------------------------------------------- API

    private Map<String, Object> api(Map<String, String> f) {
        int code = Integer.parseInt(f.get("code"));
        String device = f.get("device_id");
        if (code == 701) { // 広告: まだ登録していない端末にも
            return reply(0, "", Map.of("list", ads.entrySet().stream().map(a -> adItem(a.getKey(), a.getValue())).collect(Collectors.toList())));
        }
        User me = code == 101 && !devices.containsKey(device) ? register(device) : users.get(devices.get(device));
        if (me == null) return error(11, "ログイン情報がありません。もう一度ログインします。");
        me.lastLogin = System.currentTimeMillis();
        if (updateUrl != null) return reply(1, "新しいバージョンがあります。", Map.of("update_url", updateUrl));
        if (closingMessage != null) return reply(2, closingMessage, Map.of("user_ids", closingUserIds));
        Map<String, Object> d = new LinkedHashMap<>();
        String target = f.getOrDefault("target_u_persons_id", f.get("target_id"));
        String type = f.get("message_type");
        switch (code) {
            case 101: // ログイン: 会員ID と都道府県・市区町村
                d.put("u_persons_id", me.id);
                d.put("pref_list", Arrays.stream(REGIONS).map(r -> Map.of("id", r[0], "name", r[1],
                        "city_list", List.of(Map.of("id", r[2], "name", r[3]), Map.of("id", r[4], "name", r[5])))).collect(Collectors.toList()));
                break;
            case 102: // 設定: 自己紹介画面の選択項目
                d.put("menu_list", List.of(menu(me, "身長", "height", "", "150", "160", "170", "180", "190"),
                        menu(me, "年収", "annual_income", "", "200万円未満", "200万円以上", "400万円以上", "600万円以上"),
                        menu(me, "体型", "figure_type", "", "細め", "普通", "ぽっちゃり")));
                break;
            case 103: // 購入ページの前
            case 702: // 広告の表示回数 (imp.csv の "種別,画像ID" の行)
                for (String line : f.getOrDefault("file", "").split("\n")) {
                    if (line.contains(",")) impressions.merge(line.split(",")[1].trim(), 1, Integer::sum);
                }
                break;
            case 104: // 退会理由
                d.put("list", IntStream.range(1, REASONS.length).mapToObj(i -> Map.of("id", String.valueOf(i), "name", REASONS[i]))
                        .collect(Collectors.toList()));
                break;
            case 201:
                return reply(0, "", profile(me));
            case 205: // プロフィール画像の削除
                me.p.put("image_url", "");
                return reply(0, "", profile(me));
            case 202: // プロフィール更新 (画像は upload.png)
            case 203: // カスタム設定
            case 905: // メールアドレスとパスワード
                f.forEach((k, v) -> {
                    if (!FORM_KEYS.contains(k)) me.p.put(k, v);
                });
                if (f.containsKey("file")) me.p.put("image_url", store(f));
                return reply(0, "", profile(me));
            case 300: // 1 あしあと (見に来た人), 2 見に行った人, 3 お気に入り
                int listType = Integer.parseInt(f.get("type"));
                List<Map<String, Object>> list = new ArrayList<>();
                if (listType == 3) {
                    for (String id : me.favorites) {
                        if (users.containsKey(id)) list.add(listed(users.get(id), me, 3, ""));
                    }
                } else {
                    Set<String> seen = new HashSet<>();
                    for (int i = visits.size() - 1; i >= 0; i--) {
                        String[] v = visits.get(i);
                        String other = listType == 1 ? v[0] : v[1];
                        if (me.id.equals(listType == 1 ? v[1] : v[0]) && users.containsKey(other) && seen.add(other)) {
                            list.add(listed(users.get(other), me, listType, v[2]));
                        }
                    }
                }
                d.put("list", list);
                break;
            case 301: // 出会い: 検索条件 (401) に合う会員
                d.put("list", search(me));
                break;
            case 302: // 会員のプロフィール (あしあとを残す)
                User other = member(target);
                if (!other.id.equals(me.id)) visits.add(new String[]{me.id, other.id, listTime(System.currentTimeMillis())});
                d.putAll(card(other, me));
                d.putAll(terms(me, other));
                d.put("target_id", other.id);
                d.put("target_limit_flag", me.released.contains(other.id) ? 1 : 0);
                break;
            case 303:
                me.favorites.add(member(target).id);
                d.put("target_u_persons_id", target);
                break;
            case 304:
                me.favorites.remove(target);
                d.put("target_u_persons_id", target);
                break;
            case 305: // 制限解除 (ポイント消費)
                User limited = member(target);
                if (!me.released.contains(limited.id)) {
                    if (me.points < UNLOCK_POINTS) return error(14, "ポイントが足りません。ポイントを購入しますか？");
                    me.points -= UNLOCK_POINTS;
                    me.released.add(limited.id);
                }
                d.put("target_u_persons_id", target);
                d.put("pt", String.valueOf(me.points));
                break;
            case 306: // 新メンバー
                d.put("list", others(me).stream().sorted(Comparator.comparing((User u) -> u.p.get("reg_date")).reversed())
                        .map(u -> listed(u, me, 0, "")).collect(Collectors.toList()));
                break;
            case 400:
                d.putAll(me.search);
                break;
            case 401:
                update(me.search, f);
                d.putAll(me.search);
                break;
            case 402:
                d.putAll(me.notice);
                break;
            case 403:
                update(me.notice, f);
                d.putAll(me.notice);
                break;
            case 500: // 会話一覧: section 0 すべて, 2 種別1, 3 種別2
                d.put("list", conversations(me, f.get("section")));
                break;
            case 501: // 会話
                return reply(0, "", talk(me, Integer.parseInt(type), member(target)));
            case 504: // 送信 (画像は upload.png)
                User to = member(target);
                if (to.blocks.contains(me.id) || me.blocks.contains(to.id)) return error(99, "この相手にはメッセージを送れません");
                Message m = new Message();
                m.id = messages.size() + 1;
                m.type = Integer.parseInt(type);
                m.from = me.id;
                m.to = to.id;
                m.text = f.get("message");
                m.image = f.containsKey("file") ? store(f) : "";
                messages.add(m);
                return reply(0, "", talk(me, m.type, to));
            case 505: // 添付画像を開く (制限解除していなければポイント消費)
                Message opened = messages.get(Integer.parseInt(f.get("message_id")) - 1);
                if (!me.id.equals(opened.to) && !me.id.equals(opened.from)) throw new IllegalArgumentException();
                if (!me.released.contains(target)) {
                    if (me.points < IMAGE_POINTS) return error(14, "ポイントが足りません。ポイントを購入しますか？");
                    me.points -= IMAGE_POINTS;
                }
                d.put("rest_pt", String.valueOf(me.points));
                d.put("attached_image_url", opened.image);
                break;
            case 502: // ブロック
                me.blocks.add(member(target).id);
                d.put("target_u_persons_id", target);
                d.put("list", me.blocks.stream().map(id -> Map.of("block_user", id)).collect(Collectors.toList()));
                break;
            case 517:
                d.put("list", me.blocks.stream().map(id -> Map.of("block_user", id)).collect(Collectors.toList()));
                break;
            case 503: // 会話をすべて消す
            case 506: // 1 件の会話を消す
                for (Message msg : messages) {
                    if (code == 503 ? mine(msg, me) : inTalk(msg, me, Integer.parseInt(type), target)) msg.hiddenFor.add(me.id);
                }
                d.put("target_u_persons_id", code == 506 ? target : "");
                break;
            case 600: // ポップアップ (一度だけ)
                d.put("message", me.popup);
                me.popup = "";
                break;
            case 801: // 購入の記録 (記録済みの購入 (署名と JSON が同じ) は数えず purchased "0")
                String[] product = Arrays.stream(PRODUCTS).filter(p -> p[0].equals(f.get("product_id"))).findFirst().orElseThrow();
                boolean recorded = purchases.stream().anyMatch(p -> p[2].equals(f.get("message")));
                if (!recorded) {
                    me.points += Integer.parseInt(product[1]);
                    me.p.put("has_purchased", "1");
                    purchases.add(new String[]{me.id, product[0], f.get("message")});
                }
                d.putAll(Map.of("purchased", recorded ? "0" : "1", "pt", String.valueOf(me.points), "product_id", product[0], "price", product[2]));
                break;
            case 901: // ガイドの一覧
                d.put("list", Arrays.stream(GUIDES).map(t -> Map.of("title", t)).collect(Collectors.toList()));
                break;
            case 902: // 文書: doc_type 1 ガイド (title), 2 利用規約, 3・4 ポリシー
                int doc = Integer.parseInt(f.get("doc_type"));
                String title = doc == 1 ? f.get("title") : DOCS[doc];
                if (doc == 1 && !Arrays.asList(GUIDES).contains(title)) throw new IllegalArgumentException(title);
                d.put("title", title);
                d.put("body", "<h3>" + title + "</h3><p>このアプリの" + title + "のページです。</p>");
                break;
            case 903: // 通報
                reports.add(new String[]{me.id, member(target).id});
                d.put("target_u_persons_id", target);
                break;
            case 904: // 退会
                users.remove(me.id);
                devices.values().removeIf(me.id::equals);
                break;
            case 906: // 引き継ぎ: メールアドレスとパスワードの会員にこの端末をつなぐ
                User found = users.values().stream().filter(u -> !u.p.getOrDefault("email", "").isEmpty()
                        && u.p.get("email").equals(f.get("email")) && u.p.get("exchange_password").equals(f.get("exchange_password")))
                        .findFirst().orElse(null);
                if (found == null) return error(21, "メールアドレスかパスワードが違います");
                devices.put(device, found.id);
                return reply(0, "", profile(found));
            default:
                throw new IllegalArgumentException("code " + code);
        }
        return reply(0, "", d);
    }

    private User register(String device) {
        if (device == null || device.isEmpty()) throw new IllegalArgumentException("device_id");
        User u = new User(String.valueOf(nextId++));
        u.p.putAll(profileDefaults());
        u.popup = "チャットへようこそ！";
        users.put(u.id, u);
        devices.put(device, u.id);
        return u;
    }

    private User member(String id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("member " + id);
        return u;
    }

    /** 自分と運営, ブロックした・された会員を除く会員. */
    private List<User> others(User me) {
        return users.values().stream().filter(u -> !u.id.equals(me.id) && !u.id.equals("0")
                && !me.blocks.contains(u.id) && !u.blocks.contains(me.id)).collect(Collectors.toList());
    }

    private static void update(Map<String, String> values, Map<String, String> f) {
        for (String key : values.keySet()) {
            if (f.containsKey(key)) values.put(key, f.get(key));
        }
    }

    private String store(Map<String, String> f) {
        String name = (files.size() + 1) + "_" + f.get("filename");
        files.put(name, f.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return url() + "files/" + name;
    }

    private Map<String, Object> adItem(String id, String rate) {
        return Map.of("mAdOutOverlayImagesId", id, "mAdOutOverlaysId", id, "ad_type", "1", "rate", rate,
                "imgUrl", url() + "files/ad" + id + ".png", "redirectUrl", url() + "files/ad" + id + ".html");
    }

    private static Map<String, Object> menu(User me, String title, String key, String... values) {
        return Map.of("title", title, "key", key, "value", me.p.getOrDefault(key, ""),
                "options", Arrays.stream(values).map(v -> Map.of("id", v, "name", v.isEmpty() ? "未設定" : v)).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- 会員の表し方

    static String region(String prefId, String cityId, boolean city) {
        for (String[] r : REGIONS) {
            if (r[0].equals(prefId)) return !city ? r[1] : r[2].equals(cityId) ? r[3] : r[4].equals(cityId) ? r[5] : "";
        }
        return "";
    }

    static String age(String birthday) {
        try {
            Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            return String.valueOf(now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age);
        } catch (Exception e) {
            return "";
        }
    }

    /** 条件の数値. "指定しない" など数でないものは 0 (指定なし). */
    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String listTime(long time) {
        return new SimpleDateFormat("MM/dd HH:mm").format(new Date(time));
    }

    /** 自分のプロフィール (201/202/203 の返信). */
    private Map<String, Object> profile(User me) {
        Map<String, Object> d = new LinkedHashMap<>(me.p);
        d.put("u_persons_id", me.id);
        d.put("age", age(me.p.get("birthday")));
        d.put("pref", region(me.p.get("m_prefectures_id"), "", false));
        d.put("city", region(me.p.get("m_prefectures_id"), me.p.get("m_citys_id"), true));
        d.put("gps_gap", me.p.get("gps_gap") + "m");
        d.put("pt", String.valueOf(me.points));
        d.put("has_purchased", me.p.getOrDefault("has_purchased", "0"));
        d.put("is_official_mode", "0");
        d.put("site_image_url", url() + "files/adsite.png");
        d.put("site_url", url() + "files/adsite.html");
        return d;
    }

    /** 相手から見た会員の表. カスタム設定 (use_custom_flag 1) で公開しない項目は "". */
    private Map<String, Object> card(User u, User me) {
        boolean custom = "1".equals(u.p.get("use_custom_flag"));
        Map<String, String> shown = new HashMap<>(u.p);
        String[][] opens = {{"open_name", "name"}, {"open_area", "m_prefectures_id"}, {"open_age", "birthday"}, {"open_height", "height"},
                {"open_annual_income", "annual_income"}, {"open_figure_type", "figure_type"}, {"open_user_image", "image_url"}};
        for (String[] open : opens) {
            if (custom && "0".equals(u.p.get(open[0]))) shown.put(open[1], "");
        }
        String pref = region(shown.get("m_prefectures_id"), "", false), city = region(shown.get("m_prefectures_id"), u.p.get("m_citys_id"), true);
        double lat = Double.parseDouble(u.p.getOrDefault("gps_latitude", "0")), lon = Double.parseDouble(u.p.getOrDefault("gps_longitude", "0"));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("u_persons_id", u.id);
        d.put("name", shown.get("name"));
        d.put("sex", u.p.get("sex"));
        d.put("sex_id", u.p.get("sex"));
        d.put("age", age(shown.get("birthday")));
        d.put("pref", pref);
        d.put("city", city);
        d.put("area", (pref + " " + city).trim());
        d.put("self_intro", u.p.get("self_introduction"));
        d.put("image_url", shown.get("image_url"));
        d.put("height", shown.getOrDefault("height", ""));
        d.put("income", shown.getOrDefault("annual_income", ""));
        d.put("figure_type", shown.getOrDefault("figure_type", ""));
        d.put("favorite_type", u.p.getOrDefault("favorite_type", ""));
        d.put("job", u.p.getOrDefault("job", ""));
        d.put("hobby", u.p.getOrDefault("hobby", ""));
        d.put("reg_date", u.p.get("reg_date"));
        d.put("lati", lat);
        d.put("long", lon);
        double km = distance(me, lat, lon);
        d.put("distance", km < 0 ? "" : String.format("%.1fkm", km));
        return d;
    }

    private Map<String, Object> listed(User u, User me, int type, String time) {
        Map<String, Object> d = card(u, me);
        d.put("type", type);
        d.put("time", time);
        return d;
    }

    /** me の位置からの距離 (km). me に位置がなければ -1. */
    static double distance(User me, double lat, double lon) {
        if (!me.p.containsKey("gps_latitude") || !me.p.containsKey("gps_longitude")) return -1;
        double lat0 = Math.toRadians(Double.parseDouble(me.p.get("gps_latitude"))), lon0 = Math.toRadians(Double.parseDouble(me.p.get("gps_longitude")));
        double lat1 = Math.toRadians(lat), lon1 = Math.toRadians(lon);
        double c = Math.sin(lat0) * Math.sin(lat1) + Math.cos(lat0) * Math.cos(lat1) * Math.cos(lon1 - lon0);
        return 6371 * Math.acos(Math.min(1, Math.max(-1, c)));
    }

    /** 検索条件に合う会員. sort_type 1 近い順, 2 最新ログイン順, 3 登録日の新しい順. */
    private List<Map<String, Object>> search(User me) {
        Map<String, String> s = me.search;
        int minAge = number(s.get("min_age")), maxAge = number(s.get("max_age")), range = number(s.get("distance_range"));
        List<User> found = new ArrayList<>();
        for (User u : others(me)) {
            Map<String, Object> c = card(u, me);
            String age = (String) c.get("age");
            double km = distance(me, (Double) c.get("lati"), (Double) c.get("long"));
            if (!"0".equals(s.get("sex")) && !s.get("sex").equals(u.p.get("sex"))) continue;
            if ((minAge > 0 || maxAge > 0) && age.isEmpty()) continue;
            if (minAge > 0 && Integer.parseInt(age) < minAge || maxAge > 0 && Integer.parseInt(age) > maxAge) continue;
            if (range > 0 && km > range) continue;
            boolean noImage = ((String) c.get("image_url")).isEmpty();
            if ("1".equals(s.get("image_exists")) && noImage || "2".equals(s.get("image_exists")) && !noImage) continue;
            String keyword = s.get("keyword");
            if (!keyword.isEmpty() && !(c.get("name") + " " + c.get("self_intro")).contains(keyword)) continue;
            found.add(u);
        }
        Comparator<User> order = "2".equals(s.get("sort_type")) ? Comparator.comparingLong((User u) -> -u.lastLogin)
                : "3".equals(s.get("sort_type")) ? Comparator.comparing((User u) -> u.p.get("reg_date")).reversed()
                : Comparator.comparingDouble((User u) -> distance(me, Double.parseDouble(u.p.getOrDefault("gps_latitude", "0")),
                        Double.parseDouble(u.p.getOrDefault("gps_longitude", "0"))));
        return found.stream().sorted(order).map(u -> card(u, me)).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- メッセージ

    private static boolean mine(Message m, User me) {
        return (me.id.equals(m.from) || me.id.equals(m.to)) && !m.hiddenFor.contains(me.id);
    }

    private static boolean inTalk(Message m, User me, int type, String other) {
        return mine(m, me) && m.type == type && (other.equals(m.from) || other.equals(m.to));
    }

    /** 会話の一覧 (新しい順). 種別と相手ごとに最後のメッセージと未読数. */
    private List<Map<String, Object>> conversations(User me, String section) {
        Map<String, Map<String, Object>> talks = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            String other = me.id.equals(m.from) ? m.to : m.from;
            boolean shown = "2".equals(section) ? m.type == 1 : "3".equals(section) ? m.type == 2 : "0".equals(section);
            if (!mine(m, me) || !shown || !users.containsKey(other)) continue;
            String key = m.type + "_" + other;
            if (me.id.equals(m.to) && !m.read) unread.merge(key, 1, Integer::sum);
            if (talks.containsKey(key)) continue;
            Map<String, Object> c = card(users.get(other), me);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("message_type", m.type);
            item.put("target_id", other);
            item.put("is_mine", me.id.equals(m.from) ? "1" : "0");
            item.put("message", m.text);
            item.put("time", listTime(m.time));
            item.put("image_url", c.get("image_url"));
            item.put("name", c.get("name"));
            item.put("area", c.get("area"));
            talks.put(key, item);
        }
        talks.forEach((key, item) -> item.put("unread", unread.containsKey(key) ? String.valueOf(unread.get(key)) : ""));
        return new ArrayList<>(talks.values());
    }

    /** 1 つの会話 (501/504 の返信). 相手からのメッセージを既読にする. */
    private Map<String, Object> talk(User me, int type, User other) {
        Map<String, Object> d = card(other, me);
        d.putAll(terms(me, other));
        d.put("message_type", String.valueOf(type));
        d.put("target_id", other.id);
        d.put("target_image_url", d.get("image_url"));
        d.put("target_limit_released_flag", me.released.contains(other.id) ? 1 : 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : messages) {
            if (!inTalk(m, me, type, other.id)) continue;
            if (me.id.equals(m.to)) m.read = true;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("message_id", String.valueOf(m.id));
            item.put("is_mine", me.id.equals(m.from) ? 1 : 0);
            item.put("message_type", m.type);
            item.put("message", m.text);
            item.put("time", new SimpleDateFormat("yyyy-MM-dd\nHH:mm").format(new Date(m.time)));
            item.put("attached_image_url", m.image);
            item.put("name", users.get(m.from) == null ? "" : users.get(m.from).p.get("name"));
            item.put("sex", users.get(m.from) == null ? "" : users.get(m.from).p.get("sex"));
            list.add(item);
        }
        d.put("list", list);
        return d;
    }

    /** 相手とのやりとりの条件: 制限解除のポイントと期間, 送信・画像添付の可否, お気に入り. */
    private static Map<String, Object> terms(User me, User other) {
        boolean released = me.released.contains(other.id);
        boolean blocked = me.blocks.contains(other.id) || other.blocks.contains(me.id);
        return Map.of("use_pt_unlock_limit", String.valueOf(UNLOCK_POINTS), "limit_released_term", released ? "無期限" : "",
                "can_send_message", blocked ? 0 : 1, "can_attach_image", released ? 1 : 0,
                "target_favorite_flag", me.favorites.contains(other.id) ? 1 : 0);
    }
}
