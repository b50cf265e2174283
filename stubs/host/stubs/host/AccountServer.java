/*
 * Stand-in for the account servers of the sign-in SDK com.normezo.passport, a sign-in service
 * that can't be had here: the user (credential) server and the ID server in one HTTP server on
 * 127.0.0.1. It keeps an in-memory account list and lets the SDK's calls run:
 *  - user server: registrations/{user} status (200 confirmed, 202 not confirmed, 404 unknown; for a
 *    phone number a 404 also sends an SMS code), sign-up and sign-in answered with a 303 to the
 *    redirect_uri carrying access, refresh, expiration, region, state, sub (or error=<status>),
 *    confirmation mails, password reset codes and the new password, SMS code checks;
 *  - ID server: v2/client/login and v1/client/register (a user-server access token, or a
 *    third-party code taken as the third-party id), app_tokens, renew_login_token, logout.
 * The SMS and mail it would send are kept: lastCode(user) reads them, confirm(user) follows a
 * confirmation mail's link. isValidAppToken tells whether an app token that it issued is in force.
 */
package stubs.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class AccountServer {
    public static final long LOGIN_TTL = 30L * 24 * 3600;
    public static final long APP_TTL = 2 * 3600;

    private static class Account {
        String userId;
        String userName;
        String password;
        String name;
        String region;
        boolean confirmed;
        boolean signedIn;
        long registered = System.currentTimeMillis();
    }

    private static class Session {
        Account account;
        String loginToken;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Session> loginTokens = new HashMap<>();
    private final Map<String, Session> appTokens = new HashMap<>();
    private final Map<String, Long> appTokenExpiry = new HashMap<>();
    private HttpServer server;
    private int nextUserId = 1000001;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "account-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds an account, as if it had registered before (and followed its confirmation mail); gives its user id. */
    public synchronized String addAccount(String userName, String password, boolean confirmed) {
        Account account = newAccount(userName, password);
        account.confirmed = confirmed;
        if (!confirmed) {
            sendCode(userName);
        }
        return account.userId;
    }

    /** The last code sent by SMS or mail to userName, or null. */
    public synchronized String lastCode(String userName) {
        return codes.get(userName);
    }

    /** Follows the link of the confirmation mail sent to userName. */
    public synchronized boolean confirm(String userName) {
        Account account = accounts.get(userName);
        if (account == null || !codes.containsKey(userName)) {
            return false;
        }
        account.confirmed = true;
        codes.remove(userName);
        return true;
    }

    public synchronized boolean isValidAppToken(String token) {
        Long expiry = token == null ? null : appTokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() && appTokens.containsKey(token);
    }

    private Account newAccount(String userName, String password) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.userName = userName;
        account.password = password;
        accounts.put(userName, account);
        return account;
    }

    private String sendCode(String userName) {
        String code = String.valueOf(100000 + (int) (Math.random() * 900000));
        codes.put(userName, code);
        return code;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(readBody(exchange.getRequestBody())));
            String method = exchange.getRequestMethod();
            if (path[0].equals("registrations") && path.length > 1) {
                user(exchange, method, path, params);
            } else if (path.length == 3 && path[1].equals("client")) {
                id(exchange, path[0] + "/" + path[2], params);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, null);
        }
    }

    private void user(HttpExchange exchange, String method, String[] path, Map<String, String> params)
            throws IOException {
        String userName = path[1];
        Account account = accounts.get(userName);
        String action = path.length > 2 ? path[path.length - 1] : "";
        if (action.equals("") && method.equals("GET")) {
            if (account == null && !userName.contains("@")) {
                sendCode(userName);
            }
            send(exchange, account == null ? 404 : account.confirmed ? 200 : 202, null);
        } else if (action.equals("") && method.equals("POST")) {
            register(exchange, userName, account, params);
        } else if (action.equals("tokens")) {
            if (account == null || !account.password.equals(params.get("password"))) {
                redirect(exchange, params, "error=" + (account == null ? 404 : 401));
            } else {
                signIn(exchange, account, params);
            }
        } else if (action.equals("verify")) {
            String code = params.get("code");
            boolean valid = code != null && code.equals(codes.get(userName));
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            send(exchange, valid ? 200 : 401, valid ? body : null);
        } else if (account == null) {
            send(exchange, 404, null);
        } else if (action.equals("confirmation")) {
            if (account.confirmed) {
                send(exchange, 400, null);
            } else {
                sendCode(userName);
                send(exchange, 202, null);
            }
        } else if (action.equals("password") && method.equals("DELETE")) {
            sendCode(userName);
            send(exchange, 202, null);
        } else if (action.equals("password")) {
            String code = params.containsKey("reset") ? params.get("reset") : params.get("code");
            boolean allowed = account.password.equals(params.get("old"))
                    || (code != null && code.equals(codes.get(userName)));
            String newPassword = params.get("new");
            if (allowed && newPassword != null && !newPassword.isEmpty()) {
                account.password = newPassword;
                codes.remove(userName);
            }
            send(exchange, !allowed ? 401 : newPassword == null || newPassword.isEmpty() ? 400 : 200, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void register(HttpExchange exchange, String userName, Account account, Map<String, String> params)
            throws IOException {
        boolean phone = !userName.contains("@");
        String password = params.get("password");
        int error = account != null ? 1
                : password == null || password.isEmpty() ? 2
                : phone && (params.get("code") == null || !params.get("code").equals(codes.get(userName))) ? 4 : 0;
        if (error != 0) {
            JsonObject body = new JsonObject();
            body.addProperty("code", error);
            body.addProperty("message", error == 1 ? "Email address or phone is existed." : "Bad Request.");
            send(exchange, 400, body);
            return;
        }
        account = newAccount(userName, password);
        account.name = params.get("name");
        account.region = params.get("region");
        account.confirmed = phone;
        if (phone) {
            codes.remove(userName);
        } else {
            sendCode(userName);
        }
        signIn(exchange, account, params);
    }

    /** The 303 of a sign-in or sign-up: an access token for the ID server. */
    private void signIn(HttpExchange exchange, Account account, Map<String, String> params) throws IOException {
        String access = token();
        accessTokens.put(access, account);
        String region = account.region != null ? account.region : params.get("region");
        redirect(exchange, params, "access=" + access + "&refresh=" + token()
                + "&expiration=" + (System.currentTimeMillis() / 1000 + 3600)
                + "&region=" + encode(region) + "&state=" + encode(params.get("state"))
                + "&sub=" + account.userId);
    }

    private void redirect(HttpExchange exchange, Map<String, String> params, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?" + query);
        send(exchange, 303, null);
    }

    private void id(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
        JsonObject body = new JsonObject();
        Session session = loginTokens.get(params.get("login_token"));
        if (call.equals("v2/login") || call.equals("v1/register")) {
            session = signInId(params, call.equals("v2/login"), body);
        } else if (session == null) {
            body.addProperty("error_code", "0105");
        } else if (call.equals("v1/app_tokens")) {
            body.add("token_info", tokenInfo(session, false, true));
        } else if (call.equals("v1/renew_login_token")) {
            loginTokens.remove(session.loginToken);
            session.loginToken = token();
            loginTokens.put(session.loginToken, session);
            body.add("token_info", tokenInfo(session, true, false));
        } else if (call.equals("v1/logout")) {
            Session ended = loginTokens.remove(session.loginToken);
            appTokens.values().removeIf(s -> s == ended);
        } else {
            body.addProperty("error_code", "0100");
        }
        if (!body.has("error_code")) {
            body.addProperty("result", "ok");
            body.addProperty("user_id", session.account.userId);
        }
        send(exchange, 200, body);
    }

    /**
     * A sign-in at the ID server: "normezo" and "normezo_phone" bring an access token of the user
     * server; any other third party brings its code or token, taken here as the third-party id.
     */
    private Session signInId(Map<String, String> params, boolean login, JsonObject body) {
        String thirdName = params.get("third_name");
        String code = params.get("code");
        boolean own = "normezo".equals(thirdName) || "normezo_phone".equals(thirdName);
        Account account = own ? accessTokens.get(code) : accounts.get(thirdName + ":" + code);
        if (account == null && !own && code != null && !code.isEmpty()
                && !(login && "false".equals(params.get("allow_registration")))) {
            account = newAccount(thirdName + ":" + code, UUID.randomUUID().toString());
            account.name = thirdName + " user";
            account.confirmed = true;
        }
        if (account == null) {
            body.addProperty("error_code", own ? "0101" : "0103");
            return null;
        }
        Session session = new Session();
        session.account = account;
        session.loginToken = token();
        loginTokens.put(session.loginToken, session);
        body.add("token_info", tokenInfo(session, true, true));
        JsonObject regist = new JsonObject();
        regist.addProperty("is_new_user", account.signedIn ? 0 : 1);
        regist.addProperty("regist_date", account.registered);
        regist.addProperty("region", account.region);
        regist.addProperty("country_code", params.get("country_code"));
        body.add("regist_info", regist);
        JsonObject third = new JsonObject();
        third.addProperty("nickname", encode(account.name));
        third.addProperty("third_id", own ? account.userId : code);
        body.add("thirdparty_info", third);
        account.signedIn = true;
        return session;
    }

    private JsonObject tokenInfo(Session session, boolean login, boolean app) {
        JsonObject info = new JsonObject();
        info.addProperty("user_id", session.account.userId);
        if (login) {
            info.addProperty("login_token", session.loginToken);
            info.addProperty("ttl", LOGIN_TTL);
        }
        if (app) {
            String appToken = token();
            appTokens.put(appToken, session);
            appTokenExpiry.put(appToken, System.currentTimeMillis() + APP_TTL * 1000);
            info.addProperty("app_token", appToken);
            info.addProperty("app_ttl", APP_TTL);
        }
        return info;
    }

    /** Every answer has a body ("{}" at least): Volley fails on an error status without one. */
    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = (body == null ? new JsonObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Form or query text into its first value per name. */
    private static Map<String, String> parse(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!name.isEmpty() && !map.containsKey(name)) {
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
