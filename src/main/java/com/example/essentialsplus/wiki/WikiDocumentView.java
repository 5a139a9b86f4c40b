package com.example.essentialsplus.wiki;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out sanitized wiki HTML with Swing's HTML renderer at a width, and paints it on a dark
 * background.
 */
public final class WikiDocumentView {
    private static final Logger log = LoggerFactory.getLogger(WikiDocumentView.class);
    /**
     * Dark, so the colours that the analytics write (#C8B99C, #55E555, #FF5555) stand out.
     */
    private static final Color BACKGROUND = new Color(0x1E1E1E);

    private final JEditorPane pane = new JEditorPane();
    private View root;
    private int width, height;

    public WikiDocumentView() {
        pane.setEditorKit(new HTMLEditorKit());
    }

    /**
     * Relative links and images resolve against baseUrl. The images, by src, fill the document's
     * image cache, so laying out fetches nothing; a src missing from it shows as a broken image.
     */
    public static HTMLDocument buildDocument(String html, String baseUrl, Map<String, ? extends Image> images) {
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        // Light default text for the dark background.
        document.getStyleSheet().addRule("body { color: #E6E6E6; font-family: SansSerif; font-size: 11pt }");
        // Swing's image views look images up by their resolved URL.
        Hashtable<URL, Image> cache = new Hashtable<>();
        document.putProperty("imageCache", cache);
        try {
            URL base = new URL(baseUrl);
            document.setBase(base);
            for (Map.Entry<String, ? extends Image> image : images.entrySet()) {
                cache.put(new URL(base, image.getKey()), image.getValue());
            }
            kit.read(new StringReader(html), document, 0);
        } catch (IOException | BadLocationException ex) {
            log.warn("Unable to build the wiki document", ex);
        }
        return document;
    }

    /**
     * Lays the document out at width, or at the content's minimum width where that is larger.
     */
    public void setDocument(HTMLDocument document, int width) {
        pane.setDocument(document);
        root = pane.getUI().getRootView(pane);
        this.width = Math.max(width, (int) Math.ceil(root.getMinimumSpan(View.X_AXIS)));
        root.setSize(this.width, Short.MAX_VALUE);
        height = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS));
    }

    public int contentWidth() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * The part of the laid-out content that starts at offset (x, y), e.g. paint(376, 200, 0, 200)
     * shows the second 200 pixels of a 376-wide document.
     */
    public BufferedImage paint(int width, int height, int x, int y) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(BACKGROUND);
            graphics.fillRect(0, 0, width, height);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.translate(-x, -y);
            graphics.clipRect(x, y, width, height);
            root.paint(graphics, new Rectangle(0, 0, this.width, this.height));
        } finally {
            graphics.dispose();
        }
        return image;
    }
}
