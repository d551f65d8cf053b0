// Stands in for the app maker's own server (sign-in, tokens, balance, 15 s billing, bills, config
// and upgrade check), on 127.0.0.1. Nobody has an account or balance until a test creates one.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class AccountServer {

    public static class Account {
        public String name;
        public String subscription;
        public long balance;
        // Newest first.
        public ArrayList<JSONObject> bills = new ArrayList<>();
        public HashMap<String, JSONObject> consumptions = new HashMap<>();
        // ms paid in advance per session (pack_id) until its end is logged
        public HashMap<String, Long> charged = new HashMap<>();
    }

    public HttpServer server;
    public HashMap<String, String> signInCodes = new HashMap<>();
    public HashMap<String, Account> accounts = new HashMap<>();
    public String serverClientId;
    public int tokenCount;
    // Tokens handed out, with their expiry: the speech stand-in accepts only these.
    public HashMap<String, Long> tokens = new HashMap<>();

    // Returns the base address the app's server_url setting should hold.
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account createAccount(String openId, String name, long balanceMs) {
        Account account = new Account();
        account.name = name;
        accounts.put(openId, account);
        topUp(account, balanceMs);
        return account;
    }

    public synchronized void topUp(Account account, long ms) {
        account.balance += ms;
        account.bills.add(0, bill(0, System.currentTimeMillis(), ms / 1000));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body;
        try {
            body = answer(exchange.getRequestURI().getPath().substring(1), params).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public JSONObject answer(String action, HashMap<String, String> p) throws JSONException {
        JSONObject reply = new JSONObject().put("code", 0);
        Account account = accounts.get(p.get("open_id"));
        switch (action) {
            case "config":
                return reply.putOpt("server_client_id", serverClientId);
            case "upgrade":
                // No newer version is ever reported.
                return reply;
            case "sign_in": {
                String openId = signInCodes.get(p.get("code"));
                if (openId == null) {
                    return reply.put("code", 1001);
                }
                account = accounts.get(openId);
                if (account == null) {
                    return reply.put("code", 2005);
                }
                if (account.balance < 15000) {
                    return reply.put("code", 2016);
                }
                return describe(token(reply.put("open_id", openId)), account);
            }
            case "auth_refresh":
                return account == null ? reply.put("code", 2005) : token(reply);
            case "account":
                return account == null ? reply : describe(reply, account);
            case "duration_log":
                return account == null ? reply.put("code", 2005).put("remaining", -1) : log(reply, account, p);
            case "bills":
                return reply.put("bills", new JSONArray(account == null ? new ArrayList<>() : account.bills));
        }
        return reply.put("code", 404);
    }

    public JSONObject token(JSONObject reply) throws JSONException {
        String token = "tk" + (++tokenCount);
        tokens.put(token, System.currentTimeMillis() + 3600000L);
        return reply.put("token", token).put("expired_time", tokens.get(token));
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.getOrDefault(token, 0L) > System.currentTimeMillis();
    }

    public JSONObject describe(JSONObject reply, Account account) throws JSONException {
        return reply.put("account", account.name).putOpt("subscription", account.subscription)
                .put("balance", account.balance);
    }

    public JSONObject bill(int type, long time, long seconds) {
        try {
            return new JSONObject().put("type", type).put("time", time).put("seconds", seconds);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Status 1 and 2 each pay one 15 s chunk in advance; status 3 and 4 end the session and book
    // what it paid as a deduction of its recording (consume_id), one line per session.
    public JSONObject log(JSONObject reply, Account account, HashMap<String, String> p) throws JSONException {
        if (Integer.parseInt(p.get("status")) <= 2) {
            if (account.balance < 15000) {
                return reply.put("code", 2016).put("remaining", -1);
            }
            reply.put("expire", account.balance);
            account.balance -= 15000;
            account.charged.merge(p.get("pack_id"), 15000L, Long::sum);
            return reply.put("remaining", account.balance).put("balance", account.balance);
        }
        Long charged = account.charged.remove(p.get("pack_id"));
        if (charged == null) {
            return reply;
        }
        JSONObject bill = account.consumptions.get(p.get("consume_id"));
        if (bill == null) {
            bill = bill(1, Long.parseLong(p.get("consume_id")), 0).put("items", new JSONArray());
            account.consumptions.put(p.get("consume_id"), bill);
            account.bills.add(0, bill);
        }
        bill.put("seconds", bill.getLong("seconds") + charged / 1000);
        bill.getJSONArray("items").put(new JSONObject()
                .put("duration", Long.parseLong(p.get("duration")) / 1000).put("deducted", charged / 1000));
        return reply.put("balance", account.balance);
    }
}
