/*
 * Stand-in for the reading engine's book and renderer (a renderer is not rebuilt). It opens a
 * real EPUB file (zip, container.xml, the OPF's spine) and reads the plain text of each spine
 * document; screens are cut from that text by the viewport, margins and font size, and drawn as
 * plain text without styling or images. A location is "loc:" and a character offset.
 */
package com.peldevo.reader.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.polidea.treeview.TreeBuilder;

public class RMBook {

    public enum PagingMode { HARD_PAGES, FLOW_PAGES }

    private static final String LOCATION_PREFIX = "loc:";
    private static final float LINE_HEIGHT = 1.4f;
    private static final float CHAR_WIDTH = 0.5f;

    private final String path;
    private float fontSize;
    private boolean loaded;
    private String text = "";
    private int width = 600;
    private int height = 800;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int screenStart;
    private String mediaType = "";

    public RMBook(String path, float fontSize) {
        this.path = path;
        this.fontSize = fontSize;
    }

    public void load() {
        try (ZipFile zip = new ZipFile(path)) {
            String container = read(zip, "META-INF/container.xml");
            Matcher rootfile = Pattern.compile("full-path=\"([^\"]+)\"").matcher(container);
            if (!rootfile.find()) {
                return;
            }
            String opfPath = rootfile.group(1);
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            String opf = read(zip, opfPath);
            Map<String, String> manifest = new HashMap<String, String>();
            Matcher item = Pattern.compile("<item\\b[^>]*>").matcher(opf);
            while (item.find()) {
                String id = attribute(item.group(), "id");
                String href = attribute(item.group(), "href");
                if (id != null && href != null) {
                    manifest.put(id, href);
                }
            }
            StringBuilder sb = new StringBuilder();
            Matcher itemref = Pattern.compile("<itemref\\b[^>]*>").matcher(opf);
            while (itemref.find()) {
                String href = manifest.get(attribute(itemref.group(), "idref"));
                if (href != null) {
                    if (sb.length() > 0) {
                        sb.append("\n\n");
                    }
                    sb.append(plainText(read(zip, base + href)));
                }
            }
            text = sb.toString();
            loaded = text.length() > 0;
        } catch (IOException e) {
            RMLog.w("RMBook", "Failed to open " + path + ": " + e);
            loaded = false;
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("Missing " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String plainText(String xhtml) {
        String body = xhtml.replaceAll("(?s)<head\\b.*?</head>", "");
        body = body.replaceAll("(?i)</(p|div|h[1-6]|li)>|<br\\s*/?>", "\n");
        body = body.replaceAll("<[^>]+>", "");
        body = body.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
        body = body.replaceAll("[ \\t\\r]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
        return body.trim();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void createRenderer() {
    }

    public void destroyRenderer() {
    }

    public boolean isPasswordProtected() {
        return false;
    }

    public void setPageNumberDisplay(boolean show) {
    }

    public void setPageMode(PagingMode mode) {
    }

    private int charsPerLine() {
        return Math.max(1, (int) ((width - marginLeft - marginRight) / (fontSize * CHAR_WIDTH)));
    }

    private int linesPerScreen() {
        return Math.max(1, (int) ((height - marginTop - marginBottom) / (fontSize * LINE_HEIGHT)));
    }

    private int charsPerScreen() {
        return charsPerLine() * linesPerScreen();
    }

    private int screenEnd() {
        return Math.min(text.length(), screenStart + charsPerScreen());
    }

    /** Keeps the screen that holds the first character of the current one after a change of layout. */
    private void relayout() {
        screenStart = (screenStart / charsPerScreen()) * charsPerScreen();
    }

    public void setRendererViewport(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        relayout();
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        relayout();
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setCSSMediaType(String mediaType) {
        this.mediaType = mediaType == null ? "" : mediaType;
    }

    public double getEndPage() {
        return Math.max(1, (text.length() + charsPerScreen() - 1) / charsPerScreen());
    }

    public double getCurrentPageNumber() {
        return screenStart / charsPerScreen() + 1;
    }

    public double getStartPageOfCurrentScreen() {
        return getCurrentPageNumber();
    }

    public double getEndPageOfCurrentScreen() {
        return getCurrentPageNumber() + 0.4;
    }

    public void jumpToPage(double page) {
        int screen = (int) Math.max(0, Math.min(getEndPage() - 1, Math.floor(page) - 1));
        screenStart = screen * charsPerScreen();
    }

    public void jumpToLocation(String location) {
        int offset = offsetOf(location);
        screenStart = (Math.min(offset, Math.max(0, text.length() - 1)) / charsPerScreen()) * charsPerScreen();
    }

    public boolean nextScreen() {
        if (screenStart + charsPerScreen() >= text.length()) {
            return false;
        }
        screenStart += charsPerScreen();
        return true;
    }

    public boolean previousScreen() {
        if (screenStart == 0) {
            return false;
        }
        screenStart = Math.max(0, screenStart - charsPerScreen());
        return true;
    }

    private static String location(int offset) {
        return LOCATION_PREFIX + offset;
    }

    private int offsetOf(String location) {
        try {
            String value = location.split("#")[0];
            return Math.max(0, Math.min(text.length(), Integer.parseInt(value.substring(LOCATION_PREFIX.length()))));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getBeginningLocation() {
        return location(0);
    }

    public String getEndLocation() {
        return location(text.length());
    }

    public String getCurrentLocation() {
        return location(screenStart);
    }

    public String getStartLocationOfCurrentScreen() {
        return location(screenStart);
    }

    public String getEndLocationOfCurrentScreen() {
        return location(screenEnd());
    }

    public String getTextAtLocation(String from, String to) {
        int start = offsetOf(from);
        int end = Math.max(start, offsetOf(to));
        return text.substring(start, end);
    }

    public String hitTest(double x, double y, int direction) {
        return getCurrentLocation();
    }

    public TreeBuilder<RMTocItem> getTableOfContents() {
        return new TreeBuilder<RMTocItem>();
    }

    public RMTocItem getRootOfToc() {
        return null;
    }

    public RMLinkInfo[] getPageLinks() {
        return new RMLinkInfo[0];
    }

    /**
     * Paints the current screen's text, wrapped at the screen's line length, in the colours of the
     * CSS media type ("white", "sepia", "black").
     */
    public void draw(RMSurface surface) throws IOException {
        Bitmap bitmap = surface.getBitmap();
        int background = Color.WHITE;
        int foreground = Color.BLACK;
        if ("sepia".equals(mediaType)) {
            background = Color.rgb(0xF4, 0xEC, 0xD8);
            foreground = Color.rgb(0x5B, 0x46, 0x36);
        } else if ("black".equals(mediaType)) {
            background = Color.BLACK;
            foreground = Color.rgb(0xBB, 0xBB, 0xBB);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(foreground);
        paint.setTextSize(fontSize);
        String screen = text.substring(screenStart, screenEnd());
        int perLine = charsPerLine();
        float y = marginTop + fontSize;
        int line = 0;
        for (int i = 0; i < screen.length() && line < linesPerScreen(); line++) {
            int end = Math.min(screen.length(), i + perLine);
            int newline = screen.indexOf('\n', i);
            if (newline >= 0 && newline < end) {
                end = newline + 1;
            }
            canvas.drawText(screen.substring(i, end).trim(), marginLeft, y, paint);
            y += fontSize * LINE_HEIGHT;
            i = end;
        }
    }
}
