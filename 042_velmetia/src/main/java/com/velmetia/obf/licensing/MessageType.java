/*
 * Message categories, each with a display time in milliseconds and an icon base name. The loader
 * types have 8 animation frames and the others have 1. The current frame is a field of the enum
 * constant, so every message and widget of the same type advances one shared counter.
 */
package com.velmetia.obf.licensing;

public enum MessageType {
    SUCCESS(3000, "success"),
    ERROR(3000, "error"),
    REFRESHING_LICENSE(2000, "loader", 8),
    START_TRIAL(2000, "loader", 8),
    OPEN_SIGNUP_PAGE(2000, "loader", 8),
    ;

    long displayMillis;

    private String iconName;
    private int frame;
    private int frameCount;

    MessageType(long displayMillis, String iconName) {
        // The one-frame default makes hasFrames false, so the plain icon name is used.
        this(displayMillis, iconName, 1);
    }

    MessageType(long displayMillis, String iconName, int frameCount) {
        this.displayMillis = displayMillis;
        this.iconName = iconName;
        this.frameCount = frameCount;
    }

    public long getDisplayMillis() {
        return displayMillis;
    }

    /** Returns the icon name, stepping to the next frame when there are frames. */
    String nextIconName() {
        if (hasFrames()) {
            // The counter wraps modulo frameCount. From frame 7 it goes to 0, giving "loader-0",
            // and the very first call gives "loader-1".
            frame = (frame + 1) % frameCount;
            return String.format("%s-%s", iconName, frame);
        } else {
            return iconName;
        }
    }

    boolean hasFrames()
    {
        // Only a count above one counts as animated. The constructor default of 1 returns false.
        if (frameCount > 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
