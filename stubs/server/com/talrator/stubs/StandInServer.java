// Stand-in for the TalraTor and Xiaomi servers that the SDK calls, none of which can be reached
// here: the settings, daily reward and billing log API, the ID verification server, the login
// validation server, the payment results server, and the MQTT billing server (an ActiveMQ broker
// with a client that answers payment initialisations). Run as its own process; its answers come
// from the requests and the data files in stubs/server/data. Test-only calls under /test/ mark an
// order paid, set the clock the settings report, read back the logged billing results and make
// the answers on one path wait, as over a stalled network.
package com.talrator.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final int UNPAID_ANSWER_DELAY_S = 15;

    private final Path data;
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final JsonArray billingResults = new JsonArray();
    private final ScheduledExecutorService answerer = Executors.newSingleThreadScheduledExecutor();
    private volatile long clockOffset = 0;
    private final Map<String, Long> stalledSeconds = new ConcurrentHashMap<>();

    StandInServer(Path stubs) {
        this.data = stubs.resolve("server/data");
    }

    public static void main(String[] args) throws Exception {
        Path stubs = Paths.get(args[0]);
        char[] password = args[1].toCharArray();
        StandInServer server = new StandInServer(stubs);
        server.startHttps(stubs.resolve("keystore.p12"), password);
        server.startMqtt();
        System.out.println("Stand-in servers are up: HTTPS on 127.0.0.1:443, MQTT on 127.0.0.1:1883");
    }

    private void startHttps(Path keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
    }

    private void startMqtt() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("mqtt://127.0.0.1:1883");
        broker.start();
        broker.waitUntilStarted();

        final MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "billing-server-" + ProcessHandle.current().pid(), new MemoryPersistence());
        client.connect();
        client.subscribe("payments/#", 1, (topic, message) -> {
            JsonObject payment = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
            String receipt = payment.get("receipt").getAsString();
            final String replyTopic = payment.get("reply_topic").getAsString();
            // A paid order is confirmed at once; any other is reported unpaid once the server has
            // waited in vain for the channel's notice of payment.
            answerer.schedule(() -> answer(client, replyTopic, receipt), paidOrders.contains(receipt) ? 0 : UNPAID_ANSWER_DELAY_S, TimeUnit.SECONDS);
        });
    }

    private void answer(MqttClient client, String replyTopic, String receipt) {
        JsonObject answer = new JsonObject();
        answer.addProperty("receipt", receipt);
        answer.addProperty("return_code", 0);
        answer.addProperty("message_type", "result");
        answer.addProperty("tx_status", paidOrders.contains(receipt) ? "SUCCESS" : "NOTPAY");
        try {
            client.publish(replyTopic, answer.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(stalledSeconds.getOrDefault(path, 0L)));
            switch (path) {
                case "/v1/settings":
                    JsonObject settings = readData("settings.json").getAsJsonObject();
                    settings.addProperty("server_time", System.currentTimeMillis() + clockOffset);
                    answer = settings.toString();
                    break;
                case "/v1/daily_reward":
                    JsonElement rewards = readData("daily_rewards.json").getAsJsonObject().get(request.get("game").getAsString());
                    answer = rewards == null ? "[]" : rewards.toString();
                    break;
                case "/v1/billing_result":
                    synchronized (billingResults) {
                        billingResults.add(request);
                    }
                    answer = "{}";
                    break;
                case "/v1/verify":
                    answer = "{\"valid\": " + isRegistered(request.get("rin").getAsString(), request.get("name").getAsString()) + "}";
                    break;
                case "/v1/validate":
                    answer = validate(request).toString();
                    break;
                case "/xiaomi/results":
                    String receipt = request.get("receipt").getAsString();
                    answer = "{\"receipt\": " + new Gson().toJson(receipt) + ", \"tx_status\": \""
                            + (paidOrders.contains(receipt) ? "SUCCESS" : "NOTPAY") + "\"}";
                    break;
                case "/test/paid":
                    paidOrders.add(request.get("receipt").getAsString());
                    answer = "{}";
                    break;
                case "/test/clock":
                    long time = request.get("time").getAsLong();
                    clockOffset = time == 0 ? 0 : time - System.currentTimeMillis();
                    answer = "{}";
                    break;
                case "/test/stall":
                    stalledSeconds.put(request.get("path").getAsString(), request.get("seconds").getAsLong());
                    answer = "{}";
                    break;
                case "/test/billing_results":
                    synchronized (billingResults) {
                        answer = billingResults.toString();
                    }
                    break;
                default:
                    status = 404;
                    answer = "{\"error\": \"no such resource: " + path + "\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"error\": " + new Gson().toJson("bad request: " + e) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isRegistered(String rin, String name) throws IOException {
        for (JsonElement identity : readData("identities.json").getAsJsonArray()) {
            JsonObject registered = identity.getAsJsonObject();
            if (registered.get("rin").getAsString().equals(rin) && registered.get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject validate(JsonObject request) throws IOException {
        JsonObject file = readData("accounts.json").getAsJsonObject();
        JsonElement account = file.getAsJsonObject("accounts").get(request.get("uid").getAsString());
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("error", 1516);
            answer.addProperty("message", "unknown uid");
        } else if (!account.getAsJsonObject().get("session").getAsString().equals(request.get("session").getAsString())) {
            answer.addProperty("error", 1520);
            answer.addProperty("message", "invalid session");
        } else if (!file.get("app_id").getAsString().equals(request.get("appId").getAsString())) {
            answer.addProperty("error", 1515);
            answer.addProperty("message", "invalid appId");
        } else {
            JsonObject payload = new JsonObject();
            payload.addProperty("errcode", 200);
            payload.add("adult", account.getAsJsonObject().get("adult"));
            payload.add("age", account.getAsJsonObject().get("age"));
            answer.addProperty("message", "ok");
            answer.add("payload", payload);
        }
        return answer;
    }

    private JsonElement readData(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }
}
