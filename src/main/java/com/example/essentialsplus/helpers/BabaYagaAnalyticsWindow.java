package com.example.essentialsplus.helpers;

import com.example.essentialsplus.wiki.WikiDocumentView;
import com.example.essentialsplus.wiki.WikiHtml;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The start: shows the analytics of the activity log named by args[0] in a window, e.g.
 * {@code BabaYagaAnalyticsWindow activity.jsonl}, and re-reads it every 6 seconds.
 */
final class BabaYagaAnalyticsWindow {
    private static final int WIDTH = 376;
    private static final int REFRESH_MILLIS = 6_000;
    private static final String WIKI_BASE = "https://oldschool.runescape.wiki/";

    private BabaYagaAnalyticsWindow() {
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: BabaYagaAnalyticsWindow PATH/TO/activity.jsonl");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        SwingUtilities.invokeLater(() -> open(file));
    }

    private static void open(Path file) {
        Gson gson = new Gson();
        WikiDocumentView view = new WikiDocumentView();
        JLabel content = new JLabel();
        content.setVerticalAlignment(JLabel.TOP);
        boolean failed = show(file, gson, view, content);
        Timer timer = new Timer(REFRESH_MILLIS, null);
        // A failed read stops the refresh, as its warning says; reopening retries.
        timer.addActionListener(event -> {
            if (show(file, gson, view, content)) timer.stop();
        });
        JScrollPane scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setPreferredSize(new Dimension(WIDTH, 480));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        JFrame frame = new JFrame("Baba Yaga prediction analytics");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(scroll);
        frame.pack();
        frame.setVisible(true);
        if (!failed) timer.start();
    }

    /**
     * Reads the last 24 hours, renders, sanitizes, lays out and paints them into content, and
     * returns whether the read failed.
     */
    private static boolean show(Path file, Gson gson, WikiDocumentView view, JLabel content) {
        BabaYagaPredictionAnalytics.Snapshot stats =
            BabaYagaPredictionAnalytics.read(file, gson, System.currentTimeMillis());
        WikiHtml.Sanitized safe = WikiHtml.sanitize(BabaYagaPredictionAnalytics.render(stats), WIDTH, Map.of());
        view.setDocument(WikiDocumentView.buildDocument(safe.html, WIKI_BASE, Map.of()), WIDTH);
        content.setIcon(new ImageIcon(view.paint(view.contentWidth(), view.height(), 0, 0)));
        return stats.readFailed;
    }
}
