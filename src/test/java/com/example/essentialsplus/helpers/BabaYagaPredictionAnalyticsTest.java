/*
 * Exercises read and render against JSON-lines files in a temporary folder. Most are written
 * through BabaYagaActivityLog with a fixed now, so records land inside the 24-hour window.
 * populated builds one log that covers each outcome, and the first test traces it into counts,
 * error sums and rendered text. Other tests cover the window edges, session-qualified keys, a
 * missing file, an unreadable path and rendering through the wiki document view at a fixed width.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BabaYagaPredictionAnalyticsTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * With this now, read keeps atMillis in (13,600,000, 100,000,000].
     */
    private final long now = 100_000_000L;

    @Test
    public void countsVerifiedPredictionsAndActualPurchasesWithoutDoubleCounting() throws Exception {
        BabaYagaPredictionAnalytics.Snapshot stats = populated();
        // Five ids were created. Id 1 is a sample (learning), 2 checked OK (correct) and 3 checked
        // a miss (incorrect). Id 4 has no check (pending) and 5 was reset (cancelled).
        assertEquals(5, stats.created);
        assertEquals(1, stats.correct);
        assertEquals(1, stats.incorrect);
        assertEquals(1, stats.learning);
        assertEquals(1, stats.pending);
        assertEquals(1, stats.cancelled);
        assertEquals(42, stats.soul);
        assertEquals(17, stats.astral);
        // Soul errors |102-100| + |230-250| = 2 + 20 = 22. Astral errors |202-200| + |240-250| = 2
        // + 10 = 12.
        assertEquals(22, stats.soulError);
        assertEquals(12, stats.astralError);
        assertEquals(2, stats.soulChecks);
        assertEquals(1, stats.worlds.get(303).correct);
        assertEquals(1, stats.worlds.get(309).incorrect);
        String html = BabaYagaPredictionAnalytics.render(stats);
        // One of two verdicts gives 50.0%; 22/2 and 12/2 give the "11.0 / 6.0" averages.
        assertTrue(html.contains("50.0%"));
        assertTrue(html.contains("11.0 / 6.0"));
        assertTrue(html.contains("Full Miss"));
        assertTrue(html.contains("Probe OK"));
    }

    @Test
    public void filtersRollingDayAndKeepsSessionIdsAndDisabledRunesSeparate() throws Exception {
        Path file = file();
        // Two sessions deliberately reuse predictionId 1; neither may overwrite the other.
        String record = "{\"event\":\"prediction_checked\",\"predictionId\":1,\"world\":301,"
            + "\"stage\":\"probe\",\"trackSoul\":true,\"trackAstral\":false,"
            + "\"predictedSoul\":100,\"actualSoul\":102,";
        // "old" sits exactly on the lower bound and "future" one millisecond past now, so both
        // fall outside the window. The trailing "{truncated" line is unparseable.
        Files.writeString(file,
            record + "\"session\":\"old\",\"matched\":true,\"atMillis\":13600000}\n"
                + record + "\"session\":\"A\",\"matched\":true,\"atMillis\":100000000}\n"
                + record + "\"session\":\"B\",\"matched\":false,\"atMillis\":100000000}\n"
                + record + "\"session\":\"future\",\"matched\":true,\"atMillis\":100000001}\n"
                + "{truncated\n");

        BabaYagaPredictionAnalytics.Snapshot stats =
            BabaYagaPredictionAnalytics.read(file, gson, now);
        // Sessions A and B give keys "A:1" and "B:1", so one check is correct and the other
        // incorrect.
        assertEquals(1, stats.correct);
        assertEquals(1, stats.incorrect);
        assertEquals(2, stats.soulChecks);
        // trackAstral is false, so no astral error is summed.
        assertEquals(0, stats.astralChecks);
        assertTrue(BabaYagaPredictionAnalytics.render(stats).contains("100/—"));
        // A malformed line is skipped without setting readFailed; only an IOException sets it.
        assertFalse(stats.readFailed);
    }

    @Test
    public void emptyHistoryShowsNoChecksAndDoesNotInventAnAccuracy() throws Exception {
        // file() only resolves a path and nothing is written, so read sees a missing file.
        String html = BabaYagaPredictionAnalytics.render(
            BabaYagaPredictionAnalytics.read(file(), gson, now));
        assertTrue(html.contains("No numerical predictions checked yet."));
        assertFalse(html.contains("0.0%"));
    }

    @Test
    public void rendersThroughTheActualWikiDocumentPipelineWithinTheAnalyticsWidth() throws Exception {
        // Reaches the wiki sanitizer and document view by reflection, feeding the report through
        // them at the analytics width.
        String html = BabaYagaPredictionAnalytics.render(populated());
        int width = 376;
        Class<?> sanitizer = Class.forName("com.example.essentialsplus.wiki.WikiHtml");
        java.lang.reflect.Method sanitize = sanitizer.getDeclaredMethod("sanitize",
            String.class, int.class, java.util.Map.class);
        sanitize.setAccessible(true);
        Object safe = sanitize.invoke(null, html, width, java.util.Collections.emptyMap());
        java.lang.reflect.Field safeHtml = safe.getClass().getDeclaredField("html");
        safeHtml.setAccessible(true);

        Class<?> documentView = Class.forName("com.example.essentialsplus.wiki.WikiDocumentView");
        java.lang.reflect.Method build = documentView.getDeclaredMethod("buildDocument",
            String.class, String.class, java.util.Map.class);
        build.setAccessible(true);
        javax.swing.text.html.HTMLDocument document = (javax.swing.text.html.HTMLDocument)
            build.invoke(null, safeHtml.get(safe), "https://oldschool.runescape.wiki/",
                java.util.Collections.emptyMap());
        java.lang.reflect.Constructor<?> constructor = documentView.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object view = constructor.newInstance();
        java.lang.reflect.Method set = documentView.getDeclaredMethod("setDocument",
            javax.swing.text.html.HTMLDocument.class, int.class);
        set.setAccessible(true);
        set.invoke(view, document, width);

        java.lang.reflect.Method contentWidth = documentView.getDeclaredMethod("contentWidth");
        contentWidth.setAccessible(true);
        // The laid-out document must occupy exactly the requested width.
        assertEquals(width, (int) contentWidth.invoke(view));

        java.lang.reflect.Method height = documentView.getDeclaredMethod("height");
        height.setAccessible(true);
        java.lang.reflect.Method paint = documentView.getDeclaredMethod("paint",
            int.class, int.class, int.class, int.class);
        paint.setAccessible(true);
        // Paints the view at its full height and writes a PNG preview into the temporary folder,
        // which the rule removes after the test.
        java.awt.image.BufferedImage preview = (java.awt.image.BufferedImage)
            paint.invoke(view, width, (int) height.invoke(view), 0, 0);
        javax.imageio.ImageIO.write(preview, "png",
            temporary.getRoot().toPath().resolve("baba-yaga-analytics-preview.png").toFile());
    }

    @Test
    public void twoLogsOnOneFileKeepTheirPredictionIdsApart() {
        // Each log is a session whose prediction ids start at 1.
        for (int session = 0; session < 2; session++) {
            // A fresh log instance on the same file each iteration, each writing predictionId 1.
            BabaYagaActivityLog log = new BabaYagaActivityLog(gson, file());
            log.record(now, "prediction_created", 301, "predictionId", 1, "stage", "full");
            check(log, 1, "full", true, 301, 100, 200, 101, 201);
        }
        BabaYagaPredictionAnalytics.Snapshot stats = BabaYagaPredictionAnalytics.read(file(), gson, now);
        // Two creations and two correct results are only possible if the two instances write
        // different session values, because read keys entries by session and id.
        assertEquals(2, stats.created);
        assertEquals(2, stats.correct);
    }

    @Test
    public void unreadableLogSetsReadFailedAndRenderSaysSo() {
        // A folder exists but cannot be read as a file.
        BabaYagaPredictionAnalytics.Snapshot stats =
            BabaYagaPredictionAnalytics.read(temporary.getRoot().toPath(), gson, now);
        assertTrue(stats.readFailed);
        assertTrue(BabaYagaPredictionAnalytics.render(stats).contains("Unable to read the full activity log"));
    }

    private BabaYagaPredictionAnalytics.Snapshot populated() {
        BabaYagaActivityLog log = new BabaYagaActivityLog(gson, file());
        log.record(now, "prediction_created", 301, "predictionId", 1, "stage", "sample");
        // A sample-stage check with no matched field gets a null verdict. It shows as Learn in the
        // recent table but counts toward no accuracy.
        log.record(now, "prediction_checked", 303, "predictionId", 1, "stage", "sample",
            "actualSoul", 10, "actualAstral", 10);
        log.record(now, "prediction_created", 303, "predictionId", 2, "stage", "probe");
        check(log, 2, "probe", true, 303, 100, 200, 102, 202);
        // A repeated check for the same predictionId replaces the earlier one.
        check(log, 2, "probe", true, 303, 100, 200, 102, 202);
        log.record(now, "prediction_created", 309, "predictionId", 3, "stage", "full");
        check(log, 3, "full", false, 309, 250, 250, 230, 240);
        log.record(now, "prediction_created", 310, "predictionId", 4, "stage", "probe");
        log.record(now, "prediction_created", 311, "predictionId", 5, "stage", "full");
        // The reset turns id 5 from pending into cancelled.
        log.record(now, "prediction_reset", 311, "predictionId", 5, "reason", "manual_hop");
        // Only purchase events count toward bought runes; buy_outcome and world_summary
        // repeat the same quantities and must not be counted again.
        log.record(now, "purchase", 301, "rune", "soul", "quantity", 42);
        log.record(now, "purchase", 303, "rune", "astral", "quantity", 17);
        log.record(now, "buy_outcome", 301, "quantity", 42);
        log.record(now, "world_summary", 301, "boughtSoul", 42, "boughtAstral", 17);
        return BabaYagaPredictionAnalytics.read(file(), gson, now);
    }

    /**
     * Records a check that tracks both runes, so a verdict requires all four values.
     */
    private void check(BabaYagaActivityLog log, int id, String stage, boolean matched,
                       int world, int predictedSoul, int predictedAstral,
                       int actualSoul, int actualAstral) {
        log.record(now, "prediction_checked", world,
            "predictionId", id, "stage", stage, "matched", matched,
            "trackSoul", true, "trackAstral", true,
            "predictedSoul", predictedSoul, "predictedAstral", predictedAstral,
            "actualSoul", actualSoul, "actualAstral", actualAstral);
    }

    private Path file() {
        // Returns the same path on every call, so separate writers and readers share one file.
        return temporary.getRoot().toPath().resolve("activity.jsonl");
    }
}
