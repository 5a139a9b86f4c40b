package com.example.essentialsplus.wiki;

import java.awt.Image;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/**
 * Cleans HTML down to what Swing's HTML renderer draws, kept within a width.
 */
public final class WikiHtml {
    /**
     * The relaxed set plus the font colours and table borders that the analytics tables use.
     * Scripts, styles and on* attributes are not in it, so they are dropped.
     */
    private static final Safelist SAFELIST = Safelist.relaxed()
        .addAttributes("font", "color")
        .addAttributes("table", "border", "cellspacing", "cellpadding");

    private WikiHtml() {
    }

    /**
     * A width attribute over width is brought down to it, e.g. width="900" becomes "376". An img
     * whose src is a key of images gets that image's size, scaled down to fit width: a 752x200
     * image becomes width="376" height="100".
     */
    public static Sanitized sanitize(String html, int width, Map<String, ? extends Image> images) {
        Document clean = new Cleaner(SAFELIST).clean(Jsoup.parseBodyFragment(html));
        clean.outputSettings().prettyPrint(false);
        for (Element element : clean.select("[width]")) {
            String value = element.attr("width").trim();
            if (value.matches("\\d{1,9}") && Integer.parseInt(value) > width) {
                element.attr("width", Integer.toString(width));
            }
        }
        for (Element img : clean.select("img[src]")) {
            Image image = images.get(img.attr("src"));
            int imageWidth = image == null ? -1 : image.getWidth(null);
            int imageHeight = image == null ? -1 : image.getHeight(null);
            if (imageWidth <= 0 || imageHeight <= 0) continue;
            double scale = Math.min(1D, (double) width / imageWidth);
            img.attr("width", Long.toString(Math.round(imageWidth * scale)));
            img.attr("height", Long.toString(Math.max(1L, Math.round(imageHeight * scale))));
        }
        return new Sanitized(clean.body().html());
    }

    /**
     * The cleaned markup, ready for WikiDocumentView.buildDocument.
     */
    public static final class Sanitized {
        public final String html;

        Sanitized(String html) {
            this.html = html;
        }
    }
}
