/*
 * Holds the page-rendering settings as public mutable fields. equals and hashCode compare by value
 * over the same fields, so two instances with matching values count as equal. margin is left out
 * of equals, hashCode and toString, and the sort fields are left out of toString, so a change in
 * those alone does not make two instances differ where they are omitted.
 */
package com.soldelia.ebokus.reader;

import com.soldelia.ebokus.model.Book;

/**
 * 
 * Class containing the settings for rendering a page.
 * 
 */
public class EpubBookReaderSettings {

	private static final String WIDTH = "width=";
	private static final String HEIGHT = ", height=";
    private static final String FONTSIZE =", fontSize=";
    private static final String FONT = ", font=";
    private static final String BRIGHTNESS = ", brightness=";
    private static final String REFLOW = ", reflow=";
    private static final String THEME = ", theme=";
    public int width;
    public int height;
    public int fontSize;
    public int margin;
    public int brightness;
    /**
     * May stay null; equals and hashCode treat null as a valid value.
     */
    public Book.ContentType sortContentType;
    public int sortOrder = 0;
    public boolean reflow;
    public String font;
    public String theme;
    /**
     * Leaves margin, sortContentType and sortOrder at their defaults (0, null, 0).
     */
    public EpubBookReaderSettings(int width, int height, int fontSize, String font, int brightness,boolean reflow, String theme) {
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.font = font;
        this.brightness = brightness;
        this.reflow = reflow;
        this.theme = theme;
    }

    /**
     * All ints start at 0, reflow at false and the strings and enum at null.
     */
    public EpubBookReaderSettings() {

    }

    @Override
    public int hashCode() {
        // Folds each compared field into the running value with multiplier 31, with null font,
        // theme or enum adding 0 and reflow adding 1 or 0; e.g. brightness 5 first gives
        // 31*1+5=36. The field set must match equals or equal objects could hash differently.
        final int prime = 31;
        int result = 1;
        result = prime * result + brightness;
        result = prime * result + ((font == null) ? 0 : font.hashCode());
        result = prime * result + fontSize;
        result = prime * result + height;
        result = prime * result + ((sortContentType == null) ? 0 : sortContentType.hashCode());
        result = prime * result + sortOrder;
        result = prime * result + width;
        result = prime * result + (reflow ? 1 : 0);
        result = prime * result + ((theme == null) ? 0 : theme.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EpubBookReaderSettings other = (EpubBookReaderSettings) obj;
        if (brightness != other.brightness)
            return false;
        // Two null fonts are equal; a null font never equals a non-null one.
        if (font == null) {
            if (other.font != null)
                return false;
        } else if (!font.equals(other.font))
            return false;
        if (fontSize != other.fontSize)
            return false;
        if (height != other.height)
            return false;
        // Enum constants are singletons, so identity comparison is enough here.
        if (sortContentType != other.sortContentType)
            return false;
        if (sortOrder != other.sortOrder)
            return false;
        if (width != other.width)
            return false;
        if (reflow != other.reflow)
            return false;
        if (theme == null) {
            if (other.theme != null)
                return false;
        } else if (!theme.equals(other.theme))
            return false;
        return true;
    }


    public String toString() {
        return WIDTH + width + HEIGHT + height + FONTSIZE + fontSize + FONT + font + BRIGHTNESS + brightness + REFLOW + reflow + THEME + theme;
    }


}
