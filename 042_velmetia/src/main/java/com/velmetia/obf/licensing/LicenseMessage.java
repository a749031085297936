/*
 * Holds one transient license status message (its type, text and absolute expiry time) and creates
 * its SWT widget only when there is a usable parent. The owning preference section's polling job
 * compares getExpiresAt against the current time to decide when to call dispose, so every lifetime
 * change goes through expiresAt. update either records the new state and schedules widget
 * creation, or changes the existing widget in place. All widget work is routed through
 * runOnUiThread, because callers include background jobs.
 */
package com.velmetia.obf.licensing;

import com.velmetia.obf.resources.PluginImages;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Due to possibility that {@link #update(MessageType, String)} may be called before the widget is instantiated, this
 * class use the {@link #widget} as a Loader.
 */
public class LicenseMessage {

    private MessageType type;
    private String text;

    // Date in the future.
    private long shownAt = Long.MAX_VALUE;
    // time at which the message expires
    private long expiresAt;

    // widget fields
    private Composite parent;
    private LicenseMessageWidget widget;
    private ResourceManager resourceManager;

    /**
     * expireAt is an absolute time in epoch milliseconds, not a duration.
     */
    public LicenseMessage(Composite aParent, ResourceManager aResourceManager, MessageType type, String text, long expireAt) {
        this.parent = aParent;
        this.resourceManager = aResourceManager;
        this.type = type;
        this.text = text;
        setExpiresAt(expireAt);
    }

    /**
     * Create the widget lazily.
     */
    private LicenseMessageWidget getWidget() {
        // When the parent is null or disposed, createWidget returns null, so widget stays null and
        // creation is retried on each later call.
        if (widget == null) {
            widget = createWidget(type, text);
        }
        return widget;
    }

    // BEHAVIOUR

    public LicenseMessage expireNow() {
        // Setting expiry to the current millisecond means the strict less-than check in the
        // polling job disposes the message once that millisecond has passed.
        return extendLifetime(0);
    }

    public LicenseMessage extendLifetime(long duration) {
        setExpiresAt(System.currentTimeMillis() + duration);
        return this;
    }

    public LicenseMessage keepAlive() {
        // With Long.MAX_VALUE the message never expires until expireNow, extendLifetime or update
        // sets a real time.
        setExpiresAt(Long.MAX_VALUE); // far future
        return this;
    }

    private LicenseMessageWidget createWidget(MessageType type, String text) {
        // If there is no usable parent, shownAt keeps its Long.MAX_VALUE default and null is
        // returned.
        if (parent == null || parent.isDisposed()) {
            // nowhere to create now
        } else {
            shownAt = System.currentTimeMillis();
            LicenseMessageWidget messageWidget = new LicenseMessageWidget(parent, type, text, resourceManager);

            // move on top
            Control[] existingMessages = parent.getChildren();
            // Moving above the first child puts the newest message first in the parent's child
            // order.
            if (existingMessages.length > 0)
                messageWidget.moveAbove(existingMessages[0]);

            parent.redraw();
            // requestLayout is needed so the parent makes room for the added composite.
            parent.requestLayout();

            return messageWidget;
        }

        return null;
    }

    private long elapsedSinceShown() {
        // If the widget was never shown, shownAt is Long.MAX_VALUE and the result is negative.
        return System.currentTimeMillis() - shownAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void update(MessageType type, String text) {
        if (widget == null) {
            this.type = type;
            this.text = text;
            // Before any widget exists, expiry comes from the new type right away, e.g. SUCCESS
            // gives now plus 3000 ms.
            setExpiresAt(System.currentTimeMillis() + type.getDisplayMillis());
            // The widget field is assigned inside the UI runnable, so from another thread it may
            // still read null for a while.
            runOnUiThread(() -> widget = createWidget(type, text));
        } else {
            long elapsed = elapsedSinceShown();
            runOnUiThread(() -> {
                if (!widget.isDisposed()) {
                    widget.update(type, text);
                    // Expiry is refreshed only if the widget is still alive, so a disposed widget
                    // keeps its old expiry.
                    setExpiresAt(System.currentTimeMillis() + type.getDisplayMillis());
                }
            });

            this.type = type;
            this.text = text;
        }
    }

    public void updateIcon() {
        // step to next frame
        if (type.hasFrames()) {
            runOnUiThread(() -> {
                // getWidget may create the widget here on the first tick after the parent has
                // become usable.
                LicenseMessageWidget existing = getWidget();
                if (existing != null && !existing.isDisposed()) {
                    existing.setIcon(PluginImages.getPluginImage("com.velmetia.umllab.ui",
                            String.format("icons/%s.png", type.nextIconName())));
                }
            });
        }
    }

    public void dispose() {
        if (widget != null) {
            // With no widget there is nothing to release. Otherwise disposal and relayout happen
            // on the UI thread.
            runOnUiThread(() -> {
                widget.dispose();
                if (!parent.isDisposed()) {
                    parent.requestLayout();
                }
            });
        }
    }

    // COMMON

    /**
     * Run runnable synchronously if we are already on the UI thread,
     * otherwise asynchronously on the UI thread.
     *
     * @param runnable code to run
     */
    void runOnUiThread(Runnable runnable) {
        // On the UI thread syncExec runs at once. From other threads asyncExec queues the work and
        // the caller does not wait.
        if (Thread.currentThread() == Display.getDefault().getThread()) {
            Display.getDefault().syncExec(runnable);
        } else {
            Display.getDefault().asyncExec(runnable);
        }
    }
}
