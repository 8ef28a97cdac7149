/*
 * Stand-in for the AWS services the app reaches over the network: DynamoDB (JSON 1.0 protocol,
 * API 2012-08-10), S3 (objects, path style), SNS (query protocol, API 2010-03-31) and the Token
 * Vending Machine (registerdevice, gettoken). A plain stand-in: no request signature is checked,
 * and all data is kept in memory.
 *
 * It serves HTTPS on 127.0.0.1:443 (system property standin.port) and tells the services apart by
 * the Host header; the hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts) sends the AWS host
 * names there. Key pair: target/standin.p12 (system property standin.keystore, password changeit),
 * made by stubs/make-cert.sh. Table key schemas: stubs/standin/tables.txt (system property
 * standin.tables). -Dstandin.log=true prints one line per request.
 *
 * HTTP is spoken here over an SSLServerSocket rather than with the JDK's HttpServer, because that
 * one rewrites header names ("ETag" becomes "Etag") and the SDK reads S3's ETag by its exact name.
 * The data lives in one map of JDK types kept in the system properties, so copies of this class in
 * other class loaders (Robolectric sandboxes) share the one server and its data.
 *
 * TVM wrapping (read by com.welmero.faithjournal.AESEncryption.unwrap): body = hex(IV of 16 bytes
 * || AES/CBC/PKCS5Padding cipher text), AES-128 key = first 16 bytes of SHA-256(UTF-8 device key);
 * the text is {accessKey:"..",secretKey:"..",securityToken:"..",expirationDate:"<epoch ms>"},
 * names unquoted so that Utilities.extractElement finds each value.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {

    private static final String SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** "tables": table -> hash key text -> (range key -> item JSON); "objects": S3 path -> {bytes,
     *  content type, ETag, last modified}; "endpoints": SNS endpoint ARN -> attributes;
     *  "published": {target ARN, message}; "devices": TVM uid -> key; "server": started. */
    private static final Map<String, Object> STATE = sharedState();

    /** table -> {hash key name, hash type, range key name or null, range type or null}. */
    private static Map<String, String[]> schemas;

    /** Starts the server unless it already runs in this JVM (started from any class loader). */
    public static synchronized void startOnce() {
        if (STATE.putIfAbsent("server", Boolean.TRUE) != null) {
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            final ServerSocket server = tls.getServerSocketFactory().createServerSocket(
                    Integer.getInteger("standin.port", 443), 100, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
            final ExecutorService connections = Executors.newCachedThreadPool(runnable -> daemon(runnable, "aws-stand-in"));
            daemon(() -> {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        connections.execute(() -> serve(socket));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "aws-stand-in-accept").start();
        } catch (Exception e) {
            STATE.remove("server");
            throw new IllegalStateException("The AWS stand-in could not start: " + e, e);
        }
    }

    // ---------------------------------------------------------------- read-outs for runs and tests

    /** The item as attribute -> value (S, N: String; SS, NS: List of String; others: JSON text), or null. */
    public static Map<String, Object> item(String table, String hashKey, String rangeKeyOrNull) {
        String[] schema = schema(table);
        synchronized (tables()) {
            TreeMap<Object, String> rows = rows(table).get(hashText(schema[1], hashKey));
            String json = rows == null ? null : rows.get(schema[2] == null ? "" : rangeObject(schema[3], rangeKeyOrNull));
            return json == null ? null : plain(json);
        }
    }

    /** The items under one hash key, in range key order. */
    public static List<Map<String, Object>> items(String table, String hashKey) {
        String[] schema = schema(table);
        List<Map<String, Object>> items = new ArrayList<>();
        synchronized (tables()) {
            TreeMap<Object, String> rows = rows(table).get(hashText(schema[1], hashKey));
            for (String json : rows == null ? Collections.<String>emptyList() : rows.values()) {
                items.add(plain(json));
            }
        }
        return items;
    }

    /** Every SNS message published so far, as {target (or topic) ARN, message}. */
    public static List<String[]> published() {
        synchronized (publishedList()) {
            return new ArrayList<>(publishedList());
        }
    }

    /** The bytes of an S3 object, e.g. object("faithapps/journalpictures/1.bmp"), or null. */
    public static byte[] object(String path) {
        Object[] object = objects().get(path.startsWith("/") ? path : "/" + path);
        return object == null ? null : (byte[]) object[0];
    }

    /** Clears tables, objects, endpoints and messages; registered TVM devices stay. */
    public static void reset() {
        synchronized (tables()) {
            tables().clear();
        }
        objects().clear();
        endpoints().clear();
        publishedList().clear();
    }

    // ---------------------------------------------------------------- HTTP

    /** One request and its answer. */
    private static class Exchange {
        String method;
        URI uri;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int code = 500;
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        byte[] reply = new byte[0];

        String header(String name) {
            return headers.get(name);
        }
    }

    /** HTTP/1.1 on one connection: bodies by Content-Length or chunked, Expect: 100-continue, keep-alive. */
    private static void serve(Socket socket) {
        try (Socket connection = socket) {
            connection.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            for (String requestLine; (requestLine = line(in)) != null; ) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                Exchange exchange = new Exchange();
                String[] words = requestLine.split(" ");
                exchange.method = words[0];
                exchange.uri = URI.create(words[1]);
                for (String header; !(header = line(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    exchange.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(exchange.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                if ("chunked".equalsIgnoreCase(exchange.header("Transfer-Encoding"))) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                        body.write(in.readNBytes(size));
                    }
                    while (!line(in).isEmpty()) {
                        // trailer fields are not used
                    }
                    exchange.body = body.toByteArray();
                } else {
                    String length = exchange.header("Content-Length");
                    exchange.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
                }
                handle(exchange);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.code + (exchange.code < 300 ? " OK" : " Error") + "\r\n");
                exchange.replyHeaders.put("Date", HTTP_DATE.format(Instant.now()));
                exchange.replyHeaders.putIfAbsent("Content-Length", String.valueOf(exchange.reply.length));
                for (Map.Entry<String, String> header : exchange.replyHeaders.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!exchange.method.equals("HEAD")) {
                    out.write(exchange.reply);
                }
                out.flush();
                if ("close".equalsIgnoreCase(exchange.header("Connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away: the connection ends
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** A line without its line end; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; line.append((char) c)) {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
        }
        return line.toString().replaceFirst("\r$", "");
    }

    private static void handle(Exchange exchange) {
        String host = String.valueOf(exchange.header("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        try {
            if (host.equals("dynamodb.us-east-1.amazonaws.com")) {
                dynamoDb(exchange);
            } else if (host.equals("s3.amazonaws.com")) {
                s3(exchange, exchange.uri.getPath());
            } else if (host.equals("sns.us-east-1.amazonaws.com")) {
                sns(exchange);
            } else if (host.equals("www.tokenvendor.example")) {
                tokenVendingMachine(exchange);
            } else if (host.equals("localhost") && exchange.uri.getPath().equals("/")) {
                reply(exchange, 200, "text/plain", "AWS stand-in is up\n");
            } else {
                reply(exchange, 404, "text/plain", "The AWS stand-in does not serve " + host + "\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", "AWS stand-in failure: " + e + "\n");
        }
        if (Boolean.getBoolean("standin.log")) {
            String target = exchange.header("X-Amz-Target");
            System.err.println("[aws-stand-in] " + exchange.method + " " + host + exchange.uri.getRawPath()
                    + (target == null ? "" : " " + target) + " -> " + exchange.code);
        }
    }

    /**
     * Whether a run asked for this DynamoDB operation (e.g. "GetItem") or TVM call ("registerdevice")
     * to fail: the system property standin.refuse lists them, separated by commas.
     */
    private static boolean refused(String operation) {
        return Arrays.asList(System.getProperty("standin.refuse", "").split(",")).contains(operation);
    }

    private static void reply(Exchange exchange, int code, String contentType, String body) {
        reply(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(Exchange exchange, int code, String contentType, byte[] body) {
        if (contentType != null) {
            exchange.replyHeaders.put("Content-Type", contentType);
        }
        exchange.code = code;
        exchange.reply = body;
    }

    // ---------------------------------------------------------------- DynamoDB

    private static class DynamoError extends RuntimeException {
        final String type;

        DynamoError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private static DynamoError invalid(String message) {
        return new DynamoError("com.amazon.coral.validate#ValidationException", message);
    }

    private static void dynamoDb(Exchange exchange) {
        String operation = String.valueOf(exchange.header("X-Amz-Target")).replaceFirst("^DynamoDB_20120810\\.", "");
        JsonObject out;
        int code = 200;
        try {
            JsonObject request = parse(new String(exchange.body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (refused(operation)) {
                throw new DynamoError("com.amazonaws.dynamodb.v20120810#InternalFailure", operation + " refused for this run");
            }
            synchronized (tables()) {
                switch (operation) {
                    case "GetItem": out = getItem(request); break;
                    case "PutItem": out = putItem(request); break;
                    case "UpdateItem": out = updateItem(request); break;
                    case "DeleteItem": out = deleteItem(request); break;
                    case "Query": out = query(request); break;
                    case "BatchGetItem": out = batchGetItem(request); break;
                    case "BatchWriteItem": out = batchWriteItem(request); break;
                    default: throw new DynamoError("com.amazon.coral.service#UnknownOperationException", "Unknown operation " + operation);
                }
            }
        } catch (DynamoError e) {
            code = 400;
            out = new JsonObject();
            out.addProperty("__type", e.type);
            out.addProperty("message", e.getMessage());
        }
        exchange.replyHeaders.put("x-amzn-RequestId", UUID.randomUUID().toString());
        reply(exchange, code, "application/x-amz-json-1.0", out.toString());
    }

    private static JsonObject getItem(JsonObject request) {
        String table = string(request, "TableName");
        JsonObject item = find(table, key(schema(table), object(request, "Key"), true));
        JsonObject out = new JsonObject();
        if (item != null) {
            out.add("Item", project(item, request.get("AttributesToGet")));
        }
        return out;
    }

    private static JsonObject putItem(JsonObject request) {
        String table = string(request, "TableName");
        JsonObject item = checkItem(object(request, "Item"));
        store(table, key(schema(table), item, false), item);
        return new JsonObject();
    }

    /** AttributeUpdates with PUT (the default), ADD (numbers add, sets unite) and DELETE (the
     *  attribute, or the given set members); creates the item when absent. */
    private static JsonObject updateItem(JsonObject request) {
        String table = string(request, "TableName");
        String[] schema = schema(table);
        JsonObject keyAttributes = object(request, "Key");
        Object[] key = key(schema, keyAttributes, true);
        JsonObject item = find(table, key);
        boolean write = item != null;
        if (item == null) {
            item = parse(keyAttributes.toString()).getAsJsonObject();
        }
        JsonObject updates = object(request, "AttributeUpdates");
        if (updates == null || updates.entrySet().isEmpty()) {
            write = true;
        }
        for (Map.Entry<String, JsonElement> update : updates == null ? new JsonObject().entrySet() : updates.entrySet()) {
            String name = update.getKey();
            JsonObject change = update.getValue().getAsJsonObject();
            String action = change.has("Action") ? change.get("Action").getAsString() : "PUT";
            JsonObject value = object(change, "Value");
            String type = value == null ? null : checkValue(value);
            JsonObject current = object(item, name);
            boolean set = type != null && type.length() == 2;
            if (name.equals(schema[0]) || name.equals(schema[2])) {
                throw invalid("One or more parameter values were invalid: Cannot update attribute " + name + ". This attribute is part of the key");
            }
            if (value == null && !action.equals("DELETE")) {
                throw invalid("One or more parameter values were invalid: Only DELETE action is allowed when no attribute value is specified");
            }
            if (current != null && value != null && !action.equals("PUT") && !type.equals(typeOf(current))) {
                throw invalid("Type mismatch for attribute to update");
            }
            if (action.equals("PUT") || (action.equals("ADD") && current == null && (set || type.equals("N")))) {
                item.add(name, value);
            } else if (action.equals("DELETE") && value == null) {
                item.remove(name);
            } else if (action.equals("DELETE") && set) {
                if (current != null) {
                    Map<String, JsonElement> members = setMembers(current);
                    members.keySet().removeAll(setMembers(value).keySet());
                    if (members.isEmpty()) {
                        item.remove(name);
                    } else {
                        item.add(name, setValue(type, members));
                    }
                }
            } else if (action.equals("ADD") && type.equals("N")) {
                BigDecimal sum = number(current.get("N").getAsString()).add(number(value.get("N").getAsString()));
                JsonObject number = new JsonObject();
                number.addProperty("N", sum.stripTrailingZeros().toPlainString());
                item.add(name, number);
            } else if (action.equals("ADD") && set) {
                Map<String, JsonElement> members = setMembers(current);
                for (Map.Entry<String, JsonElement> member : setMembers(value).entrySet()) {
                    members.putIfAbsent(member.getKey(), member.getValue());
                }
                item.add(name, setValue(type, members));
            } else {
                throw invalid("One or more parameter values were invalid: " + action + " action with value is not supported for the type " + type);
            }
            write = true;
        }
        if (write) {
            store(table, key, item);
        }
        return new JsonObject();
    }

    private static JsonObject deleteItem(JsonObject request) {
        String table = string(request, "TableName");
        remove(table, key(schema(table), object(request, "Key"), true));
        return new JsonObject();
    }

    /** KeyConditions: EQ on the hash key, the only condition the app uses; ScanIndexForward,
     *  Limit, ExclusiveStartKey, AttributesToGet. */
    private static JsonObject query(JsonObject request) {
        String table = string(request, "TableName");
        String[] schema = schema(table);
        JsonObject conditions = object(request, "KeyConditions");
        JsonObject condition = conditions == null ? null : object(conditions, schema[0]);
        if (condition == null || conditions.entrySet().size() != 1) {
            throw invalid("The AWS stand-in answers Query with one KeyConditions entry, on the hash key " + schema[0]);
        }
        JsonArray values = condition.getAsJsonArray("AttributeValueList");
        if (!"EQ".equals(string(condition, "ComparisonOperator")) || values == null || values.size() != 1
                || !schema[1].equals(typeOf(values.get(0).getAsJsonObject()))) {
            throw invalid("One or more parameter values were invalid: the AWS stand-in supports EQ with one " + schema[1] + " value on the hash key");
        }
        Integer limit = request.has("Limit") ? request.get("Limit").getAsInt() : null;
        if (limit != null && limit < 1) {
            throw invalid("1 validation error detected: Value '" + limit + "' at 'limit' failed to satisfy constraint: Member must have value greater than or equal to 1");
        }
        TreeMap<Object, String> rows = rows(table).get(hashText(schema[1], values.get(0).getAsJsonObject().get(schema[1]).getAsString()));
        NavigableMap<Object, String> view = rows == null ? new TreeMap<Object, String>()
                : !request.has("ScanIndexForward") || request.get("ScanIndexForward").getAsBoolean() ? rows : rows.descendingMap();
        JsonObject startKey = object(request, "ExclusiveStartKey");
        if (startKey != null) {
            view = view.tailMap(key(schema, startKey, true)[1], false);
        }
        JsonArray items = new JsonArray();
        JsonObject last = null;
        for (String json : view.values()) {
            if (limit != null && items.size() == limit) {
                break;
            }
            last = parse(json).getAsJsonObject();
            items.add(project(last, request.get("AttributesToGet")));
        }
        JsonObject out = new JsonObject();
        out.add("Items", items);
        out.addProperty("Count", items.size());
        out.addProperty("ScannedCount", items.size());
        // As DynamoDB does: a query that stopped at Limit names its last key, even when nothing follows.
        if (limit != null && items.size() == limit) {
            JsonObject lastKey = new JsonObject();
            lastKey.add(schema[0], last.get(schema[0]));
            if (schema[2] != null) {
                lastKey.add(schema[2], last.get(schema[2]));
            }
            out.add("LastEvaluatedKey", lastKey);
        }
        return out;
    }

    private static JsonObject batchGetItem(JsonObject request) {
        Map<String, List<Object[]>> keys = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : requestItems(request).entrySet()) {
            String[] schema = schema(entry.getKey());
            JsonArray list = entry.getValue().getAsJsonObject().getAsJsonArray("Keys");
            if (list == null || list.size() == 0) {
                throw invalid("1 validation error detected: Value '[]' at 'requestItems." + entry.getKey()
                        + ".member.keys' failed to satisfy constraint: Member must have length greater than or equal to 1");
            }
            keys.put(entry.getKey(), new ArrayList<Object[]>());
            for (JsonElement key : list) {
                keys.get(entry.getKey()).add(key(schema, key.getAsJsonObject(), true));
            }
            noDuplicates(keys.get(entry.getKey()));
        }
        int total = 0;
        for (List<Object[]> list : keys.values()) {
            total += list.size();
        }
        if (total > 100) {
            throw invalid("Too many items requested for the BatchGetItem call");
        }
        JsonObject responses = new JsonObject();
        for (Map.Entry<String, List<Object[]>> entry : keys.entrySet()) {
            JsonArray found = new JsonArray();
            for (Object[] key : entry.getValue()) {
                JsonObject item = find(entry.getKey(), key);
                if (item != null) {
                    found.add(project(item, request.getAsJsonObject("RequestItems").getAsJsonObject(entry.getKey()).get("AttributesToGet")));
                }
            }
            responses.add(entry.getKey(), found);
        }
        JsonObject out = new JsonObject();
        out.add("Responses", responses);
        out.add("UnprocessedKeys", new JsonObject());
        return out;
    }

    private static JsonObject batchWriteItem(JsonObject request) {
        List<Object[]> writes = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : requestItems(request).entrySet()) {
            String[] schema = schema(entry.getKey());
            List<Object[]> keys = new ArrayList<>();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonObject put = object(element.getAsJsonObject(), "PutRequest");
                JsonObject item = put == null ? null : checkItem(object(put, "Item"));
                Object[] key = put != null ? key(schema, item, false) : key(schema, object(object(element.getAsJsonObject(), "DeleteRequest"), "Key"), true);
                keys.add(key);
                writes.add(new Object[] {entry.getKey(), key, item});
            }
            if (keys.isEmpty()) {
                throw invalid("1 validation error detected: Value '[]' at 'requestItems." + entry.getKey()
                        + "' failed to satisfy constraint: Member must have length greater than or equal to 1");
            }
            noDuplicates(keys);
        }
        if (writes.size() > 25) {
            throw invalid("Too many items requested for the BatchWriteItem call");
        }
        for (Object[] write : writes) {
            if (write[2] != null) {
                store((String) write[0], (Object[]) write[1], (JsonObject) write[2]);
            } else {
                remove((String) write[0], (Object[]) write[1]);
            }
        }
        JsonObject out = new JsonObject();
        out.add("UnprocessedItems", new JsonObject());
        // As DynamoDB does when asked for TOTAL or INDEXES: the write units per table, one an item
        // (the items here stay under 1 KB).
        JsonElement returnCapacity = request.get("ReturnConsumedCapacity");
        if (returnCapacity != null && !"NONE".equals(returnCapacity.getAsString())) {
            JsonArray capacity = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : requestItems(request).entrySet()) {
                JsonObject units = new JsonObject();
                units.addProperty("TableName", entry.getKey());
                units.addProperty("CapacityUnits", (double) entry.getValue().getAsJsonArray().size());
                capacity.add(units);
            }
            out.add("ConsumedCapacity", capacity);
        }
        return out;
    }

    private static JsonObject requestItems(JsonObject request) {
        JsonObject requestItems = object(request, "RequestItems");
        if (requestItems == null || requestItems.entrySet().isEmpty()) {
            throw invalid("1 validation error detected: Value at 'requestItems' failed to satisfy constraint: Member must have length greater than or equal to 1");
        }
        return requestItems;
    }

    private static void noDuplicates(List<Object[]> keys) {
        Set<String> seen = new HashSet<>();
        for (Object[] key : keys) {
            Object range = key[1] instanceof BigDecimal ? ((BigDecimal) key[1]).stripTrailingZeros().toPlainString() : key[1];
            if (!seen.add(key[0] + "\u0000" + range)) {
                throw invalid("Provided list of item keys contains duplicates");
            }
        }
    }

    private static String[] schema(String table) {
        synchronized (AwsStandIn.class) {
            if (schemas == null) {
                schemas = loadSchemas();
            }
        }
        String[] schema = table == null ? null : schemas.get(table);
        if (schema == null) {
            throw new DynamoError("com.amazonaws.dynamodb.v20120810#ResourceNotFoundException", "Requested resource not found");
        }
        return schema;
    }

    /** Lines "table hashKey:type [rangeKey:type]"; # starts a comment. */
    private static Map<String, String[]> loadSchemas() {
        String path = System.getProperty("standin.tables", "stubs/standin/tables.txt");
        Map<String, String[]> loaded = new HashMap<>();
        try (InputStream in = new File(path).isFile() ? Files.newInputStream(new File(path).toPath()) : AwsStandIn.class.getResourceAsStream("tables.txt")) {
            if (in == null) {
                throw new IllegalStateException("The table key schemas are missing: " + path);
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
                if (words.length >= 2) {
                    String[] hash = words[1].split(":");
                    String[] range = words.length > 2 ? words[2].split(":") : new String[] {null, null};
                    loaded.put(words[0], new String[] {hash[0], hash[1], range[0], range[1]});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return loaded;
    }

    /** {hash key text, range key (BigDecimal, String, or "" without range key)} of an item, or of
     *  a Key parameter when exact (then it must hold the key attributes and nothing else). */
    private static Object[] key(String[] schema, JsonObject attributes, boolean exact) {
        int size = schema[2] == null ? 1 : 2;
        if (attributes == null || (exact && attributes.entrySet().size() != size)) {
            throw invalid("The provided key element does not match the schema");
        }
        Object[] key = {null, ""};
        for (int i = 0; i < size; i++) {
            String name = schema[2 * i];
            String type = schema[2 * i + 1];
            JsonObject value = object(attributes, name);
            if (value == null || !type.equals(checkValue(value))) {
                throw invalid(exact ? "The provided key element does not match the schema" : value == null
                        ? "One or more parameter values were invalid: Missing the key " + name + " in the item"
                        : "One or more parameter values were invalid: Type mismatch for key " + name + " expected: " + type + " actual: " + typeOf(value));
            }
            String text = value.get(type).getAsString();
            if (text.isEmpty()) {
                throw invalid("One or more parameter values are not valid. The AttributeValue for a key attribute cannot contain an empty string value. Key: " + name);
            }
            key[i] = i == 0 ? hashText(type, text) : rangeObject(type, text);
        }
        return key;
    }

    private static String hashText(String type, String text) {
        return type.equals("N") ? number(text).stripTrailingZeros().toPlainString() : text;
    }

    private static Object rangeObject(String type, String text) {
        return type.equals("N") ? number(text) : text;
    }

    private static JsonObject checkItem(JsonObject item) {
        if (item == null) {
            throw invalid("1 validation error detected: Value null at 'item' failed to satisfy constraint: Member must not be null");
        }
        for (Map.Entry<String, JsonElement> attribute : item.entrySet()) {
            checkValue(attribute.getValue().getAsJsonObject());
        }
        return item;
    }

    /** Checks an attribute value as DynamoDB does (one data type, numbers, sets neither empty nor
     *  with duplicates) and returns its type. */
    private static String checkValue(JsonObject value) {
        if (value.entrySet().size() != 1) {
            throw invalid("Supplied AttributeValue is empty or has more than one datatypes set, must contain exactly one of the supported datatypes");
        }
        String type = typeOf(value);
        if (type.equals("N")) {
            number(value.get("N").getAsString());
        } else if (type.equals("SS") || type.equals("NS") || type.equals("BS")) {
            JsonArray members = value.getAsJsonArray(type);
            if (members.size() == 0) {
                throw invalid("One or more parameter values were invalid: An " + (type.equals("SS") ? "string" : type.equals("NS") ? "number" : "binary") + " set  may not be empty");
            }
            if (setMembers(value).size() != members.size()) {
                throw invalid("One or more parameter values were invalid: Input collection " + members + " contains duplicates.");
            }
        }
        return type;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw invalid("The parameter cannot be converted to a numeric value: " + text);
        }
    }

    private static String typeOf(JsonObject value) {
        return value.entrySet().iterator().next().getKey();
    }

    /** Members of a set value by identity (numbers by value), in their order. */
    private static Map<String, JsonElement> setMembers(JsonObject value) {
        String type = typeOf(value);
        Map<String, JsonElement> members = new LinkedHashMap<>();
        for (JsonElement member : value.getAsJsonArray(type)) {
            members.put(type.equals("NS") ? hashText("N", member.getAsString()) : member.getAsString(), member);
        }
        return members;
    }

    private static JsonObject setValue(String type, Map<String, JsonElement> members) {
        JsonArray array = new JsonArray();
        for (JsonElement member : members.values()) {
            array.add(member);
        }
        JsonObject value = new JsonObject();
        value.add(type, array);
        return value;
    }

    private static JsonObject project(JsonObject item, JsonElement attributesToGet) {
        if (attributesToGet == null || attributesToGet.isJsonNull()) {
            return item;
        }
        JsonObject projected = new JsonObject();
        for (JsonElement name : attributesToGet.getAsJsonArray()) {
            if (item.has(name.getAsString())) {
                projected.add(name.getAsString(), item.get(name.getAsString()));
            }
        }
        return projected;
    }

    private static JsonObject find(String table, Object[] key) {
        TreeMap<Object, String> rows = rows(table).get((String) key[0]);
        String json = rows == null ? null : rows.get(key[1]);
        return json == null ? null : parse(json).getAsJsonObject();
    }

    private static void store(String table, Object[] key, JsonObject item) {
        rows(table).computeIfAbsent((String) key[0], hash -> new TreeMap<Object, String>()).put(key[1], item.toString());
    }

    private static void remove(String table, Object[] key) {
        TreeMap<Object, String> rows = rows(table).get((String) key[0]);
        if (rows != null && rows.remove(key[1]) != null && rows.isEmpty()) {
            rows(table).remove((String) key[0]);
        }
    }

    /** Hash key text -> (range key -> item JSON) of one table; callers hold the tables() lock. */
    private static Map<String, TreeMap<Object, String>> rows(String table) {
        return tables().computeIfAbsent(table, name -> new HashMap<String, TreeMap<Object, String>>());
    }

    private static Map<String, Object> plain(String json) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> attribute : parse(json).getAsJsonObject().entrySet()) {
            JsonObject value = attribute.getValue().getAsJsonObject();
            JsonElement content = value.get(typeOf(value));
            if (content.isJsonArray()) {
                List<String> members = new ArrayList<>();
                for (JsonElement member : content.getAsJsonArray()) {
                    members.add(member.isJsonPrimitive() ? member.getAsString() : member.toString());
                }
                plain.put(attribute.getKey(), members);
            } else {
                plain.put(attribute.getKey(), content.isJsonPrimitive() ? content.getAsString() : content.toString());
            }
        }
        return plain;
    }

    // ---------------------------------------------------------------- S3

    /** PUT stores an object, GET and HEAD return it. path = /bucket/key: the SDK uses path style
     *  for the app's buckets ("faithapps/journalpictures" and the like). */
    private static void s3(Exchange exchange, String path) {
        exchange.replyHeaders.put("x-amz-request-id", Long.toHexString(RANDOM.nextLong()).toUpperCase(Locale.ROOT));
        Object[] object = objects().get(path);
        if (exchange.method.equals("PUT")) {
            String md5 = exchange.header("Content-MD5");
            if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", exchange.body)))) {
                reply(exchange, 400, "application/xml", s3Error("BadDigest", "The Content-MD5 you specified did not match what we received.", path));
                return;
            }
            String type = exchange.header("Content-Type");
            object = new Object[] {exchange.body, type == null ? "binary/octet-stream" : type, "\"" + hex(digest("MD5", exchange.body)) + "\"", Instant.now()};
            objects().put(path, object);
            exchange.replyHeaders.put("ETag", (String) object[2]);
            reply(exchange, 200, null, new byte[0]);
        } else if (!exchange.method.equals("GET") && !exchange.method.equals("HEAD")) {
            reply(exchange, 405, "application/xml", s3Error("MethodNotAllowed", "The specified method is not allowed against this resource.", path));
        } else if (object == null) {
            reply(exchange, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist.", path));
        } else {
            String type = form(exchange.uri.getRawQuery()).get("response-content-type");
            exchange.replyHeaders.put("ETag", (String) object[2]);
            exchange.replyHeaders.put("Last-Modified", HTTP_DATE.format((Instant) object[3]));
            exchange.replyHeaders.put("Content-Length", String.valueOf(((byte[]) object[0]).length));
            reply(exchange, 200, type != null ? type : (String) object[1], (byte[]) object[0]);
        }
    }

    private static String s3Error(String code, String message, String path) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + xml(message)
                + "</Message><Resource>" + xml(path) + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
    }

    // ---------------------------------------------------------------- SNS

    /** CreatePlatformEndpoint (one ARN per application and token), SetEndpointAttributes, Publish. */
    private static void sns(Exchange exchange) {
        Map<String, String> parameters = form(exchange.uri.getRawQuery());
        parameters.putAll(form(new String(exchange.body, StandardCharsets.UTF_8)));
        String action = String.valueOf(parameters.get("Action"));
        String result = "";
        String application = String.valueOf(parameters.get("PlatformApplicationArn"));
        String token = parameters.get("Token");
        Map<String, String> endpoint = endpoints().get(String.valueOf(parameters.get(action.equals("Publish") ? "TargetArn" : "EndpointArn")));
        String message = parameters.get("Message");
        if (action.equals("CreatePlatformEndpoint") && (!application.contains(":app/") || token == null || token.isEmpty())) {
            snsError(exchange, 400, "InvalidParameter", "Invalid parameter: " + (token == null || token.isEmpty() ? "Token" : "PlatformApplicationArn"));
        } else if (action.equals("CreatePlatformEndpoint")) {
            String arn = application.replaceFirst(":app/", ":endpoint/") + "/"
                    + UUID.nameUUIDFromBytes((application + "\n" + token).getBytes(StandardCharsets.UTF_8));
            Map<String, String> attributes = new ConcurrentHashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            endpoints().putIfAbsent(arn, attributes);
            result = "<EndpointArn>" + xml(arn) + "</EndpointArn>";
        } else if (action.equals("SetEndpointAttributes") && endpoint == null) {
            snsError(exchange, 404, "NotFound", "Endpoint does not exist");
        } else if (action.equals("SetEndpointAttributes")) {
            for (int i = 1; parameters.containsKey("Attributes.entry." + i + ".key"); i++) {
                endpoint.put(parameters.get("Attributes.entry." + i + ".key"), String.valueOf(parameters.get("Attributes.entry." + i + ".value")));
            }
        } else if (action.equals("Publish") && (message == null || message.isEmpty())) {
            snsError(exchange, 400, "InvalidParameter", "Invalid parameter: Empty message");
        } else if (action.equals("Publish") && !parameters.containsKey("TargetArn") && !parameters.containsKey("TopicArn")) {
            snsError(exchange, 400, "InvalidParameter", "Invalid parameter: TopicArn or TargetArn Reason: no value for required parameter");
        } else if (action.equals("Publish") && parameters.containsKey("TargetArn") && endpoint == null) {
            snsError(exchange, 400, "InvalidParameter", "Invalid parameter: TargetArn Reason: No endpoint found for the target arn specified");
        } else if (action.equals("Publish") && endpoint != null && "false".equalsIgnoreCase(endpoint.get("Enabled"))) {
            snsError(exchange, 400, "EndpointDisabled", "Endpoint is disabled");
        } else if (action.equals("Publish")) {
            publishedList().add(new String[] {parameters.containsKey("TargetArn") ? parameters.get("TargetArn") : parameters.get("TopicArn"), message});
            result = "<MessageId>" + UUID.randomUUID() + "</MessageId>";
        } else {
            snsError(exchange, 400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
        if (exchange.code == 500) {
            reply(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + SNS_NS + "\">"
                    + (result.isEmpty() ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
        }
    }

    private static void snsError(Exchange exchange, int code, String errorCode, String message) {
        reply(exchange, code, "text/xml", "<ErrorResponse xmlns=\"" + SNS_NS + "\"><Error><Type>Sender</Type><Code>" + errorCode
                + "</Code><Message>" + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    // ---------------------------------------------------------------- Token Vending Machine

    /** GET /registerdevice?uid&key keeps the device; GET /gettoken?uid&timestamp&signature answers
     *  fresh session credentials, valid for a day, wrapped with the device key. */
    private static void tokenVendingMachine(Exchange exchange) {
        Map<String, String> parameters = form(exchange.uri.getRawQuery());
        String uid = parameters.get("uid");
        String key = parameters.get("key");
        if (refused(exchange.uri.getPath().substring(1))) {
            reply(exchange, 503, "text/plain", "refused for this run");
        } else if (exchange.uri.getPath().equals("/registerdevice") && uid != null && !uid.isEmpty() && key != null && !key.isEmpty()) {
            devices().put(uid, key);
            reply(exchange, 200, "text/plain", "");
        } else if (exchange.uri.getPath().equals("/registerdevice")) {
            reply(exchange, 400, "text/plain", "uid and key are required");
        } else if (exchange.uri.getPath().equals("/gettoken") && uid != null && devices().containsKey(uid)) {
            String credentials = "{accessKey:\"ASIA" + random(16).toUpperCase(Locale.ROOT) + "\",secretKey:\"" + random(40)
                    + "\",securityToken:\"" + random(160) + "\",expirationDate:\"" + (System.currentTimeMillis() + 24L * 3600 * 1000) + "\"}";
            reply(exchange, 200, "text/plain", wrap(credentials, devices().get(uid)));
        } else if (exchange.uri.getPath().equals("/gettoken")) {
            reply(exchange, 401, "text/plain", "Unknown device");
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private static String wrap(String text, String key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), 16), "AES"),
                    new IvParameterSpec(iv));
            return hex(iv) + hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- shared state and helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sharedState() {
        System.getProperties().putIfAbsent("standin.state", new ConcurrentHashMap<String, Object>());
        return (Map<String, Object>) System.getProperties().get("standin.state");
    }

    @SuppressWarnings("unchecked")
    private static <T> T part(String name, T empty) {
        Object existing = STATE.putIfAbsent(name, empty);
        return existing == null ? empty : (T) existing;
    }

    private static Map<String, Map<String, TreeMap<Object, String>>> tables() {
        return part("tables", new ConcurrentHashMap<String, Map<String, TreeMap<Object, String>>>());
    }

    private static Map<String, Object[]> objects() {
        return part("objects", new ConcurrentHashMap<String, Object[]>());
    }

    private static Map<String, Map<String, String>> endpoints() {
        return part("endpoints", new ConcurrentHashMap<String, Map<String, String>>());
    }

    private static List<String[]> publishedList() {
        return part("published", Collections.synchronizedList(new ArrayList<String[]>()));
    }

    private static Map<String, String> devices() {
        return part("devices", new ConcurrentHashMap<String, String>());
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
