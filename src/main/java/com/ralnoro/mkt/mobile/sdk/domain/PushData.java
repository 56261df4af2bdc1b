package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * A mobile message as it arrives in the "MobileMessage" push field (JSON). The template tells a
 * push notification from a large or small in-app message.
 */
public class PushData {
    public String template;
    public String creativeId;
    public String taskId;
    public String eventId;
    /** Event sent when an in-app message is dismissed. */
    public String dismissEvent;
    /** Buttons stretch to the message width when set. */
    public boolean constrainWidths;
    public Content content;
    public Action[] actions;

    public static class Content {
        public String title;
        public String body;
        /** URL of the image; replaced by the local file path once downloaded. */
        public String graphic;
        public Font titleFont;
        public Font bodyFont;
        public Background background;
        public Background graphicBorder;
    }

    public static class Action {
        public String label;
        public String link;
        public String event;
        public Font font;
        public Background background;
        /** In dp. */
        public int cornerRadius;
    }

    public static class Font {
        public String color;
        /** In sp. */
        public float size;
        /** normal, bold or italic. */
        public String style;
    }

    public static class Background {
        public String color;
        public boolean border;
        public String borderColor;
    }
}
