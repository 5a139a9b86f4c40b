package com.example.essentialsplus.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends the JSON-lines activity log that BabaYagaPredictionAnalytics reads, one object per line,
 * e.g. {"atMillis":100000000,"event":"purchase","world":301,"session":"…","rune":"soul","quantity":42}.
 */
final class BabaYagaActivityLog {
    private static final Logger log = LoggerFactory.getLogger(BabaYagaActivityLog.class);

    private final Gson gson;
    private final Path file;
    /**
     * Written on every line, so a later log whose prediction ids restart at 1 keys them apart.
     */
    private final String session = UUID.randomUUID().toString();

    BabaYagaActivityLog(Gson gson, Path file) {
        this.gson = gson;
        this.file = file;
    }

    /**
     * Names and values alternate, e.g. record(now, "purchase", 301, "rune", "soul", "quantity", 42).
     * The file is created when missing; an I/O failure is logged, not thrown.
     */
    void record(long atMillis, String event, int world, Object... namesAndValues) {
        JsonObject entry = new JsonObject();
        entry.addProperty("atMillis", atMillis);
        entry.addProperty("event", event);
        entry.addProperty("world", world);
        entry.addProperty("session", session);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            entry.add(String.valueOf(namesAndValues[i]), gson.toJsonTree(namesAndValues[i + 1]));
        }
        try {
            Files.writeString(file, gson.toJson(entry) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            log.warn("Unable to record Baba Yaga activity", ex);
        }
    }
}
