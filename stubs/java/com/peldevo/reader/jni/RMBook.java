/*
 * Stand-in for the reading engine's book and renderer (a renderer is not rebuilt). It opens a
 * real EPUB file (zip, container.xml, the OPF's spine) and reads the plain text of each spine
 * document; screens are cut from that text by the viewport, margins and font size, and drawn as
 * plain text without styling or images. A location is "loc:" and a character offset. Its table of
 * contents lives in the native stand-in library, where RMTocItem reads it.
 */
package com.peldevo.reader.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.polidea.treeview.TreeBuilder;

/**
 * Joins the plain text of the spine documents into one string at load(), then cuts it into screens
 * by counting fixed-width characters per line and lines per screen; paging, locations, links and
 * the table of contents all work from that list of screen starts, and each setter that changes the
 * layout cuts it again and keeps the screen that holds the current first character. Unlike the
 * engine's renderer, which measures real glyphs, every character here counts as half the font size
 * wide.
 */
public class RMBook {

    static {
        System.loadLibrary("dlreader-jni");
    }

    private static native long createTocNode(String title, String location, double position, long[] children);

    private static native void freeTocNode(long handle);

    public enum PagingMode { HARD_PAGES, FLOW_PAGES }

    private static final String LOCATION_PREFIX = "loc:";
    private static final float LINE_HEIGHT = 1.4f;
    private static final float CHAR_WIDTH = 0.5f;
    /** A page number this close below a whole page is that page: progress × pages rounds down a little. */
    private static final double PAGE_ROUNDING = 1e-9;

    private final String path;
    private float fontSize;
    private boolean loaded;
    private String text = "";
    private int width = 600;
    private int height = 800;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int screenStart;
    /** The first character of each screen, cut by the same line rule that draws them. */
    private final List<Integer> screenStarts = new ArrayList<Integer>();
    private String mediaType = "";
    private String title = "";
    private final List<Object[]> chapters = new ArrayList<Object[]>();
    private final List<Object[]> links = new ArrayList<Object[]>();
    private long tocHandle;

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
            Matcher docTitle = Pattern.compile("<dc:title[^>]*>([^<]*)</dc:title>").matcher(opf);
            title = docTitle.find() ? docTitle.group(1).trim() : "";
            Map<String, Integer> docStarts = new HashMap<String, Integer>();
            List<String[]> rawLinks = new ArrayList<String[]>();
            StringBuilder sb = new StringBuilder();
            Matcher itemref = Pattern.compile("<itemref\\b[^>]*>").matcher(opf);
            while (itemref.find()) {
                String href = manifest.get(attribute(itemref.group(), "idref"));
                if (href != null) {
                    if (sb.length() > 0) {
                        sb.append("\n\n");
                    }
                    docStarts.put(href, sb.length());
                    String xhtml = read(zip, base + href);
                    String heading = firstMatch(xhtml, "<h1[^>]*>(.*?)</h1>", firstMatch(xhtml, "<title>(.*?)</title>", href));
                    chapters.add(new Object[] {href, heading, sb.length()});
                    appendText(sb, xhtml, href, rawLinks);
                }
            }
            String[] navigation = navigation(zip, base, opf);
            if (navigation != null) {
                String nav = navigation[1];
                List<Object[]> listed = new ArrayList<Object[]>();
                Matcher entry = Pattern.compile("(?s)<a\\b[^>]*href=\"([^\"#]*)[^\"]*\"[^>]*>(.*?)</a>|<navPoint\\b.*?<text>(.*?)</text>.*?<content\\b[^>]*src=\"([^\"#]*)").matcher(nav);
                while (entry.find()) {
                    String href = resolve(navigation[0], entry.group(1) != null ? entry.group(1) : entry.group(4));
                    String name = entry.group(1) != null ? entry.group(2) : entry.group(3);
                    if (docStarts.containsKey(href)) {
                        listed.add(new Object[] {href, plainText(name), docStarts.get(href)});
                    }
                }
                if (!listed.isEmpty()) {
                    chapters.clear();
                    chapters.addAll(listed);
                }
            }
            for (String[] link : rawLinks) {
                String target = link[2];
                if (target.matches("^[a-zA-Z]+:.*")) {
                    links.add(new Object[] {2, target, Integer.parseInt(link[0]), Integer.parseInt(link[1])});
                } else {
                    String doc = target.split("#")[0];
                    String resolved = doc.isEmpty() ? link[3] : resolve(link[3], doc);
                    if (docStarts.containsKey(resolved)) {
                        links.add(new Object[] {1, location(docStarts.get(resolved)), Integer.parseInt(link[0]), Integer.parseInt(link[1])});
                    }
                }
            }
            text = sb.toString();
            loaded = text.length() > 0;
            layout();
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

    private static String firstMatch(String text, String regex, String otherwise) {
        Matcher m = Pattern.compile("(?s)" + regex).matcher(text);
        return m.find() ? plainText(m.group(1)) : otherwise;
    }

    /**
     * The navigation document (EPUB 3) or NCX (EPUB 2) of the book, as its href beside the package
     * document and its content, or null.
     */
    private static String[] navigation(ZipFile zip, String base, String opf) throws IOException {
        Matcher item = Pattern.compile("<item\\b[^>]*>").matcher(opf);
        while (item.find()) {
            String tag = item.group();
            String properties = attribute(tag, "properties");
            String type = attribute(tag, "media-type");
            if ((properties != null && properties.contains("nav")) || "application/x-dtbncx+xml".equals(type)) {
                return new String[] {attribute(tag, "href"), read(zip, base + attribute(tag, "href"))};
            }
        }
        return null;
    }

    /** An href written in the document at {@code from}, as a path beside the package document. */
    private static String resolve(String from, String href) {
        List<String> parts = new ArrayList<String>(java.util.Arrays.asList(from.split("/")));
        parts.remove(parts.size() - 1);
        for (String part : href.split("/")) {
            if (part.equals("..") && !parts.isEmpty()) {
                parts.remove(parts.size() - 1);
            } else if (!part.equals(".") && !part.equals("..")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    /**
     * Appends the plain text of a document and notes its links: start and end in the book's
     * text, target, and the document they stand in.
     */
    private static void appendText(StringBuilder sb, String xhtml, String href, List<String[]> rawLinks) {
        Matcher anchor = Pattern.compile("(?s)<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(xhtml);
        StringBuilder marked = new StringBuilder();
        List<String> targets = new ArrayList<String>();
        int last = 0;
        while (anchor.find()) {
            marked.append(xhtml, last, anchor.start()).append('\uE000').append(anchor.group(2)).append('\uE001');
            targets.add(anchor.group(1));
            last = anchor.end();
        }
        marked.append(xhtml.substring(last));
        String text = plainText(marked.toString());
        int link = 0;
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uE000') {
                start = sb.length();
            } else if (c == '\uE001') {
                rawLinks.add(new String[] {String.valueOf(start), String.valueOf(sb.length()), targets.get(link++), href});
            } else {
                sb.append(c);
            }
        }
    }

    private static String plainText(String xhtml) {
        String body = xhtml.replaceAll("(?s)<head\\b.*?</head>", "");
        body = body.replaceAll("(?i)</(p|div|h[1-6]|li)>|<br\\s*/?>", "\n");
        body = body.replaceAll("<[^>]+>", "");
        Matcher reference = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(body);
        StringBuffer decoded = new StringBuffer();
        while (reference.find()) {
            int code = Integer.parseInt(reference.group(2), reference.group(1).isEmpty() ? 10 : 16);
            reference.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        body = reference.appendTail(decoded).toString();
        body = body.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
        body = body.replaceAll("[ \\t\\r]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
        return body.trim();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Empty in this stub: no renderer is set up, and draw() paints straight from the text that
     * load() kept.
     */
    public void createRenderer() {
    }

    public void destroyRenderer() {
        freeTocNode(tocHandle);
        tocHandle = 0;
    }

    /**
     * Always false here, whatever the file holds; the zip entries are read as plain UTF-8 text.
     */
    public boolean isPasswordProtected() {
        return false;
    }

    /**
     * The flag is ignored here, and draw() never paints a page number.
     */
    public void setPageNumberDisplay(boolean show) {
    }

    /**
     * The mode is ignored here: screens are cut the same way for either value.
     */
    public void setPageMode(PagingMode mode) {
    }

    private int charsPerLine() {
        return Math.max(1, (int) ((width - marginLeft - marginRight) / (fontSize * CHAR_WIDTH)));
    }

    private int linesPerScreen() {
        return Math.max(1, (int) ((height - marginTop - marginBottom) / (fontSize * LINE_HEIGHT)));
    }

    /** The end of the line that starts at {@code start}: the line's length, or its newline. */
    private int lineEnd(int start) {
        int end = Math.min(text.length(), start + charsPerLine());
        int newline = text.indexOf('\n', start);
        return newline >= 0 && newline < end ? newline + 1 : end;
    }

    /** Cuts the text into screens of {@link #linesPerScreen()} lines each. */
    private void layout() {
        screenStarts.clear();
        screenStarts.add(0);
        int lines = 0;
        for (int i = 0; i < text.length(); i = lineEnd(i)) {
            if (lines == linesPerScreen()) {
                screenStarts.add(i);
                lines = 0;
            }
            lines++;
        }
    }

    /** The screen that holds the character at {@code offset}. */
    private int screenOf(int offset) {
        int screen = java.util.Collections.binarySearch(screenStarts, offset);
        return screen >= 0 ? screen : -screen - 2;
    }

    private int screenEnd() {
        int next = screenOf(screenStart) + 1;
        return next < screenStarts.size() ? screenStarts.get(next) : text.length();
    }

    /** Keeps the screen that holds the first character of the current one after a change of layout. */
    private void relayout() {
        layout();
        screenStart = screenStarts.get(screenOf(screenStart));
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
        return screenStarts.size();
    }

    /** Pages count from 0, as the engine's do: the first screen is page 0.0. */
    public double getCurrentPageNumber() {
        return screenOf(screenStart);
    }

    public double getStartPageOfCurrentScreen() {
        return getCurrentPageNumber();
    }

    public double getEndPageOfCurrentScreen() {
        // A fixed span of 0.4 past the start page in this stub, not one measured from the screen's
        // content.
        return getCurrentPageNumber() + 0.4;
    }

    public void jumpToPage(double page) {
        int screen = (int) Math.max(0, Math.min(getEndPage() - 1, Math.floor(page + PAGE_ROUNDING)));
        screenStart = screenStarts.get(screen);
    }

    public void jumpToLocation(String location) {
        screenStart = screenStarts.get(screenOf(offsetOf(location)));
    }

    public boolean nextScreen() {
        int next = screenOf(screenStart) + 1;
        if (next >= screenStarts.size()) {
            return false;
        }
        screenStart = screenStarts.get(next);
        return true;
    }

    public boolean previousScreen() {
        if (screenStart == 0) {
            return false;
        }
        screenStart = screenStarts.get(screenOf(screenStart) - 1);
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

    /**
     * The point and the direction are ignored here: any hit answers with the current screen's
     * first location, so a tap never lands on a word or a link.
     */
    public String hitTest(double x, double y, int direction) {
        return getCurrentLocation();
    }

    /**
     * Always an empty builder in this stub; the chapters are only reachable through
     * getRootOfToc().
     */
    public TreeBuilder<RMTocItem> getTableOfContents() {
        return new TreeBuilder<RMTocItem>();
    }

    /**
     * The book's chapters, from its navigation document or NCX, else its spine, each with its
     * location and the page it starts on at the current layout.
     */
    public RMTocItem getRootOfToc() {
        freeTocNode(tocHandle);
        long[] children = new long[chapters.size()];
        for (int i = 0; i < children.length; i++) {
            int offset = (Integer) chapters.get(i)[2];
            children[i] = createTocNode((String) chapters.get(i)[1], location(offset),
                    screenOf(offset), null);
        }
        tocHandle = createTocNode(title, getBeginningLocation(), 0, children);
        try {
            return new RMTocItem(tocHandle);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The links on the current screen, with the rectangles that their text covers there.
     */
    public RMLinkInfo[] getPageLinks() {
        List<RMLinkInfo> result = new ArrayList<RMLinkInfo>();
        List<int[]> lines = screenLines();
        float charWidth = fontSize * CHAR_WIDTH;
        for (Object[] link : links) {
            int start = (Integer) link[2];
            int end = (Integer) link[3];
            List<RectF> rects = new ArrayList<RectF>();
            for (int i = 0; i < lines.size(); i++) {
                int from = Math.max(start, lines.get(i)[0]);
                int to = Math.min(end, lines.get(i)[1]);
                if (from < to) {
                    float top = marginTop + i * fontSize * LINE_HEIGHT;
                    rects.add(new RectF(marginLeft + (from - lines.get(i)[0]) * charWidth, top,
                            marginLeft + (to - lines.get(i)[0]) * charWidth, top + fontSize * LINE_HEIGHT));
                }
            }
            if (!rects.isEmpty()) {
                result.add(new RMLinkInfo((Integer) link[0], (String) link[1], rects.toArray(new RectF[0])));
            }
        }
        return result.toArray(new RMLinkInfo[0]);
    }

    /** The current screen's lines, as start and end offsets in the book's text. */
    private List<int[]> screenLines() {
        List<int[]> lines = new ArrayList<int[]>();
        int screenEnd = screenEnd();
        for (int i = screenStart; i < screenEnd; ) {
            int end = lineEnd(i);
            lines.add(new int[] {i, end});
            i = end;
        }
        return lines;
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
        float y = marginTop + fontSize;
        for (int[] line : screenLines()) {
            canvas.drawText(text.substring(line[0], line[1]).replace('\n', ' '), marginLeft, y, paint);
            y += fontSize * LINE_HEIGHT;
        }
    }
}
