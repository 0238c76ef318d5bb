package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database client and its server: the children of a location,
 * ordered by a child's value (missing first, then numbers, then strings; equal values by key),
 * kept within startAt and endAt (both inclusive), then the first or last N. Each query reads the
 * JSON database file named by the system property firebase.database.file (default
 * stubs/database.json) and answers on the main looper once addListenerForSingleValueEvent has
 * returned.
 */
public class Query {

    private final String path;
    private final String orderBy;
    private final JsonElement start;
    private final JsonElement end;
    private final int limit;
    private final boolean last;

    Query(String path, String orderBy, JsonElement start, JsonElement end, int limit, boolean last) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.last = last;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit, last);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, new JsonPrimitive(value), end, limit, last);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, new JsonPrimitive(value), end, limit, last);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, new JsonPrimitive(value), limit, last);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, new JsonPrimitive(value), limit, last);
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, start, end, limit, true);
    }

    /** Answers once, later, on the main looper; the database file is read then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JsonObject result;
            try {
                result = run();
            } catch (IOException | RuntimeException e) {
                listener.onCancelled(new DatabaseError(e));
                return;
            }
            listener.onDataChange(new DataSnapshot(result));
        });
    }

    private JsonObject run() throws IOException {
        JsonElement node;
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("firebase.database.file", "stubs/database.json")))) {
            node = JsonParser.parseReader(reader);
        }
        for (String name : path.split("/")) {
            if (!name.isEmpty() && node != null) {
                node = node.isJsonObject() ? node.getAsJsonObject().get(name) : null;
            }
        }
        List<Map.Entry<String, JsonElement>> children = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            children.addAll(node.getAsJsonObject().entrySet());
        }
        Comparator<Map.Entry<String, JsonElement>> byValue = (a, b) -> compare(child(a), child(b));
        // Keys compare as plain strings here, so "10" sorts before "9"; Firebase sorts integer
        // keys numerically, ahead of other keys.
        children.sort(byValue.thenComparing(Map.Entry.comparingByKey()));
        children.removeIf(e -> start != null && compare(child(e), start) < 0 || end != null && compare(child(e), end) > 0);
        int size = children.size();
        // Here a limit of 0 means no limit; Firebase throws for a limit below 1.
        if (limit > 0 && size > limit) {
            children = last ? children.subList(size - limit, size) : children.subList(0, limit);
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> e : children) {
            result.add(e.getKey(), e.getValue());
        }
        return result;
    }

    /** The value that orders this child: the named child's value, or none without orderByChild. */
    private JsonElement child(Map.Entry<String, JsonElement> e) {
        JsonElement value = e.getValue();
        return orderBy != null && value.isJsonObject() ? value.getAsJsonObject().get(orderBy) : null;
    }

    private static int compare(JsonElement a, JsonElement b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        switch (rank(a)) {
            case 0:
                return 0;
            case 1:
                return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 2:
                return a.getAsString().compareTo(b.getAsString());
            default:
                return a.toString().compareTo(b.toString());
        }
    }

    /** 0 missing, 1 a number, 2 a string, 3 anything else. */
    private static int rank(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return 0;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return 1;
        }
        // Booleans rank with objects here; Firebase orders false and true before numbers.
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? 2 : 3;
    }
}
