/*
 * Aggregates a JSON-lines activity log of stock predictions and rune purchases from the trailing
 * 24 hours into a Snapshot, then renders that Snapshot as an HTML report. read parses each line on
 * its own. It files creations, checks and resets under a session-qualified prediction key and sums
 * purchases per world. Only after the whole file is read does it cross-match those maps into
 * learning, pending, cancelled, correct and incorrect counts. render works from the returned
 * Snapshot alone, and Check decides per line whether a check carries a numerical verdict; a null
 * verdict keeps it out of accuracy and error averages.
 */
package com.example.essentialsplus.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BabaYagaPredictionAnalytics {
    private static final Logger log = LoggerFactory.getLogger(BabaYagaPredictionAnalytics.class);
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Width of the rolling window that read applies to each entry's atMillis.
     */
    private static final long DAY_MILLIS = 86_400_000L;
    /**
     * Caps how many checks Snapshot.recent keeps; render also prints this number in the table
     * heading.
     */
    private static final int RECENT_ENTRIES = 12;

    /**
     * A missing file yields an empty Snapshot. An IOException partway through keeps every line
     * read before it and sets readFailed, so counts can be partial rather than absent.
     */
    static Snapshot read(Path file, Gson gson, long now) {
        Snapshot result = new Snapshot();
        if (!Files.exists(file)) return result;
        // All three collections are keyed by predictionKey, so a later line for the same key
        // overwrites or duplicates nothing else.
        Map<String, String> created = new HashMap<>();
        Map<String, Check> checks = new HashMap<>();
        Set<String> cancelled = new HashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The per-line catch means a malformed line, a blank line (which parses to null
                // and then fails on access) or a non-numeric field drops only that line.
                try {
                    JsonObject entry = gson.fromJson(line, JsonObject.class);
                    long at = number(entry, "atMillis", 0L);
                    // Keeps entries in the half-open window (now - day, now]: with now =
                    // 100,000,000, atMillis 13,600,000 is dropped, 100,000,000 is kept and
                    // 100,000,001 is dropped.
                    if (at <= now - DAY_MILLIS || at > now) continue;
                    String event = string(entry, "event", "");
                    String key = predictionKey(entry);
                    // Prediction events need a key; one without predictionId falls through and is
                    // ignored unless it is a purchase.
                    if ("prediction_created".equals(event) && key != null) {
                        // A creation without a stage defaults to "sample" and is later counted as
                        // a learning hop.
                        created.put(key, string(entry, "stage", "sample"));
                    } else if ("prediction_checked".equals(event) && key != null) {
                        // A later check for the same key replaces the earlier one, so a repeated
                        // check is counted once.
                        checks.put(key, new Check(entry, at));
                    } else if ("prediction_reset".equals(event) && key != null) {
                        cancelled.add(key);
                    } else if ("purchase".equals(event)) {
                        // Negative quantities are clamped to zero rather than subtracted.
                        long quantity = Math.max(0L, number(entry, "quantity", 0L));
                        int world = (int) number(entry, "world", 0L);
                        // World 0 or a missing world is skipped before a WorldStats entry is
                        // created.
                        if (world <= 0) continue;
                        WorldStats stats = result.worlds.computeIfAbsent(world, ignored -> new WorldStats());
                        String rune = string(entry, "rune", "");
                        if ("soul".equals(rune)) {
                            stats.soul += quantity;
                            result.soul += quantity;
                        } else if ("astral".equals(rune)) {
                            stats.astral += quantity;
                            result.astral += quantity;
                        }
                    }
                } catch (RuntimeException ignored) {
                    // Malformed lines are skipped.
                }
            }
        } catch (IOException ex) {
            result.readFailed = true;
            log.warn("Unable to read Baba Yaga prediction analytics", ex);
        }
        // Counts distinct keys, so a repeated creation line is counted once.
        result.created = created.size();
        for (Map.Entry<String, String> entry : created.entrySet()) {
            // Sample creations are learning hops. Other creations without a verdict count as
            // cancelled if reset, else pending. Ones with a verdict are counted from checks below,
            // even if also reset.
            if ("sample".equals(entry.getValue())) result.learning++;
            else if (!checks.containsKey(entry.getKey()) || checks.get(entry.getKey()).matched == null) {
                if (cancelled.contains(entry.getKey())) result.cancelled++;
                else result.pending++;
            }
        }
        // Every check, including those with a null verdict, feeds the recent table. Verdicts count
        // toward accuracy even without a matching creation line.
        for (Check check : checks.values()) {
            result.recent.add(check);
            if (check.matched == null) continue;
            WorldStats stats = result.worlds.computeIfAbsent(check.world, ignored -> new WorldStats());
            if (check.matched) { result.correct++; stats.correct++; }
            else { result.incorrect++; stats.incorrect++; }
            if (check.trackSoul && check.predictedSoul != null && check.actualSoul != null) {
                // The long cast keeps the subtraction from overflowing int; predicted 250 and
                // actual 230 add 20.
                result.soulError += Math.abs((long) check.actualSoul.intValue() - check.predictedSoul);
                result.soulChecks++;
            }
            if (check.trackAstral && check.predictedAstral != null && check.actualAstral != null) {
                result.astralError += Math.abs((long) check.actualAstral.intValue() - check.predictedAstral);
                result.astralChecks++;
            }
        }
        // Newest first; ties keep the HashMap iteration order of checks.
        result.recent.sort(Comparator.comparingLong((Check recentCheck) -> recentCheck.at).reversed());
        // Drops everything past the newest RECENT_ENTRIES checks.
        if (result.recent.size() > RECENT_ENTRIES) result.recent.subList(RECENT_ENTRIES, result.recent.size()).clear();
        return result;
    }

    /**
     * Builds a summary table, an optional recent-checks table and an optional per-world table.
     * Every value comes from the Snapshot or fixed labels.
     */
    static String render(Snapshot stats) {
        StringBuilder html = new StringBuilder("<html><body><p><font color=\"#C8B99C\">"
            + "Last 24 hours &bull; refreshes every 6 seconds</font></p>");
        if (stats.readFailed) html.append("<p><font color=\"#FF5555\">")
            .append("Unable to read the full activity log. Reopen to retry.</font></p>");
        // Zero verified checks triggers the "No numerical predictions" note below.
        long verified = stats.correct + stats.incorrect;
        html.append(table()).append("<tr><th>Prediction results</th><th>Count</th></tr>");
        row(html, "Correct", colored(count(stats.correct), "#55E555"));
        row(html, "Incorrect", colored(count(stats.incorrect), "#FF5555"));
        row(html, "Accuracy", accuracy(stats.correct, stats.incorrect));
        row(html, "Predictions created", count(stats.created));
        row(html, "Learning hops", count(stats.learning));
        row(html, "Awaiting check / cancelled", count(stats.pending) + " / " + count(stats.cancelled));
        row(html, "Avg. error Soul / Astral", average(stats.soulError, stats.soulChecks)
            + " / " + average(stats.astralError, stats.astralChecks));
        row(html, "Bought Soul / Astral", count(stats.soul) + " / " + count(stats.astral));
        html.append("</table><p><font color=\"#C8B99C\"><small>Correct = enabled runes within 5")
            .append(" of the prediction. Learning hops are excluded from accuracy.</small></font></p>");
        if (verified == 0) html.append("<p>No numerical predictions checked yet.</p>");
        if (!stats.recent.isEmpty()) {
            html.append("<p><b>Latest checks (up to ").append(RECENT_ENTRIES).append(")</b></p>")
                .append(table()).append("<tr><th>Time</th><th>World</th><th>Predicted</th><th>Actual</th>")
                .append("<th>Result</th></tr>");
            for (Check check : stats.recent) {
                // Any stage other than full or probe is labelled Learn.
                String stage = "full".equals(check.stage) ? "Full"
                    : "probe".equals(check.stage) ? "Probe" : "Learn";
                // A null verdict shows an uncoloured "Learn"; otherwise the stage label plus the
                // result, for example "Probe OK" in green.
                String outcome = check.matched == null ? "Learn"
                    : colored(stage + (check.matched ? " OK" : " Miss"),
                        check.matched ? "#55E555" : "#FF5555");
                // TIME formats in the system default zone.
                html.append("<tr><td>").append(TIME.format(Instant.ofEpochMilli(check.at)))
                    .append("</td><td>").append(check.world).append("</td><td>")
                    .append(stock(check.predictedSoul, check.predictedAstral, check)).append("</td><td>")
                    .append(stock(check.actualSoul, check.actualAstral, check)).append("</td><td>")
                    .append(outcome).append("</td></tr>");
            }
            html.append("</table><p><font color=\"#C8B99C\"><small>Stock columns: Soul / Astral; ")
                .append("a dash marks a disabled or unknown rune.</small></font></p>");
        }
        if (!stats.worlds.isEmpty()) {
            html.append("<p><b>By world</b></p>").append(table())
                .append("<tr><th>World</th><th>Soul</th><th>Astral</th><th>OK / Miss</th><th>Accuracy</th></tr>");
            // Sorted by world number because the HashMap has no order.
            stats.worlds.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                WorldStats world = entry.getValue();
                html.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(count(world.soul))
                    .append("</td><td>").append(count(world.astral)).append("</td><td>").append(world.correct)
                    .append(" / ").append(world.incorrect).append("</td><td>")
                    .append(accuracy(world.correct, world.incorrect)).append("</td></tr>");
            });
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * A rune that is untracked or has no value shows an em dash; soul 100 with astral untracked
     * gives "100/—".
     */
    private static String stock(Integer soul, Integer astral, Check check) {
        return (check.trackSoul && soul != null ? soul.toString() : "\u2014") + "/"
            + (check.trackAstral && astral != null ? astral.toString() : "\u2014");
    }

    private static String table() {
        return "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">";
    }

    private static void row(StringBuilder html, String label, String value) {
        html.append("<tr><td>").append(label).append("</td><td>").append(value).append("</td></tr>");
    }

    private static String colored(String value, String color) {
        return "<font color=\"" + color + "\">" + value + "</font>";
    }

    /**
     * Locale.ROOT fixes the separator: 1234567 becomes "1,234,567".
     */
    private static String count(long value) { return String.format(Locale.ROOT, "%,d", value); }
    /**
     * One correct and one incorrect gives "50.0%"; no verdicts gives a dash instead of 0.0%.
     */
    private static String accuracy(long correct, long incorrect) {
        return correct + incorrect == 0 ? "\u2014"
            : String.format(Locale.ROOT, "%.1f%%", 100D * correct / (correct + incorrect));
    }
    /**
     * A sum of 22 over 2 checks gives "11.0"; zero checks gives a dash.
     */
    private static String average(long sum, long total) {
        return total == 0 ? "\u2014" : String.format(Locale.ROOT, "%.1f", (double) sum / total);
    }

    /**
     * Session "A" and predictionId 1 give "A:1", so ids reused across sessions stay separate.
     * Entries without a session share the "legacy" prefix.
     */
    private static String predictionKey(JsonObject entry) {
        JsonElement id = entry.get("predictionId");
        return id == null || id.isJsonNull() ? null
            : string(entry, "session", "legacy") + ":" + id.getAsString();
    }
    /**
     * getAsLong throws on a non-numeric value; read's per-line catch absorbs it.
     */
    private static long number(JsonObject entry, String key, long fallback) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }
    private static Integer optionalNumber(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }
    private static String string(JsonObject entry, String key, String fallback) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }
    /**
     * A missing or null flag counts as tracked.
     */
    private static boolean enabled(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        return value == null || value.isJsonNull() || value.getAsBoolean();
    }

    /**
     * Totals over the window. The error sums divided by soulChecks and astralChecks give render's
     * average errors.
     */
    static final class Snapshot {
        long created, correct, incorrect, learning, pending, cancelled;
        long soul, astral, soulError, astralError, soulChecks, astralChecks;
        boolean readFailed;
        final List<Check> recent = new ArrayList<>();
        final Map<Integer, WorldStats> worlds = new HashMap<>();
    }

    static final class WorldStats { long soul, astral, correct, incorrect; }

    /**
     * matched is null when the check carries no numerical verdict.
     */
    private static final class Check {
        final long at; final int world; final String stage;
        final boolean trackSoul, trackAstral;
        final Integer predictedSoul, predictedAstral, actualSoul, actualAstral;
        final Boolean matched;
        Check(JsonObject entry, long at) {
            this.at = at; world = (int) number(entry, "world", 0L);
            stage = string(entry, "stage", "sample");
            trackSoul = enabled(entry, "trackSoul"); trackAstral = enabled(entry, "trackAstral");
            predictedSoul = optionalNumber(entry, "predictedSoul");
            predictedAstral = optionalNumber(entry, "predictedAstral");
            actualSoul = optionalNumber(entry, "actualSoul");
            actualAstral = optionalNumber(entry, "actualAstral");
            JsonElement outcome = entry.get("matched");
            // A verdict needs at least one tracked rune and a non-sample stage, and both predicted
            // and actual values for every tracked rune.
            boolean numerical = (trackSoul || trackAstral) && !"sample".equals(stage)
                && (!trackSoul || (predictedSoul != null && actualSoul != null))
                && (!trackAstral || (predictedAstral != null && actualAstral != null));
            // Only a JSON boolean counts; a string "true" or a missing field leaves the verdict
            // null.
            matched = numerical && outcome != null && outcome.isJsonPrimitive()
                && outcome.getAsJsonPrimitive().isBoolean() ? outcome.getAsBoolean() : null;
        }
    }
}
