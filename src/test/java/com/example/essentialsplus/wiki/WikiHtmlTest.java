/*
 * Checks that WikiHtml.sanitize drops the style block, the script and the onclick handler, keeps
 * the table attributes and font colours, brings the too wide table width down, and scales a known
 * image to fit 376 pixels.
 */
package com.example.essentialsplus.wiki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

public class WikiHtmlTest {
    @Test
    public void dropsScriptsAndHandlersAndKeepsTablesColoursAndImagesWithinTheWidth() {
        String src = "https://wiki.example/map.png";
        // The map key equals the img src, so sanitize reads the real 752x200 size: the scale is
        // min(1, 376/752) = 0.5, which gives width 376 and height 100.
        String html = WikiHtml.sanitize("<style>p { color: red }</style>"
            + "<p onclick=\"steal()\">Hi<script>alert(1)</script></p>"
            + "<table width=\"900\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">"
            + "<tr><th>World</th></tr><tr><td><font color=\"#55E555\">303</font></td></tr></table>"
            + "<img src=\"" + src + "\" width=\"752\">",
            376, Map.of(src, new BufferedImage(752, 200, BufferedImage.TYPE_INT_RGB))).html;
        assertFalse(html.contains("alert"));
        assertFalse(html.contains("onclick"));
        assertFalse(html.contains("color: red"));
        // The too wide table comes down to 376, and the 752x200 image to 376x100.
        assertTrue(html.contains("<table width=\"376\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">"
            + "<tbody><tr><th>World</th></tr><tr><td><font color=\"#55E555\">303</font></td></tr>"));
        assertTrue(html.contains("<img src=\"" + src + "\" width=\"376\" height=\"100\">"));
    }
}
