package com.dalvevio.keepingquran.supertooltips;

/**
 * Mutable holder of tooltip options. Every with call changes this instance, and build returns the
 * same object, not a copy.
 */
public class ToolTipBuilder {

    private String text = null;
    /**
     * Color and text size stay 0 until set, and ToolTipView applies them as given. A color of 0 is
     * fully transparent.
     */
    private int color = 0;
    private int textColor;
    private float textSize = 0f;
    /**
     * Null until withDirection is called. Only FROM_TOP adds the vertical slide to the animation
     * used below Lollipop.
     */
    private Direction direction;
    /**
     * Defaults to false, which hides the buttons row.
     */
    private boolean showButtons;

    public boolean getShowButtons() {
        return this.showButtons;
    }

    /**
     * Same effect as withText, but it cannot be chained.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set the tooltip direction
     *
     * @param direction the direction
     * @return the current builder
     */
    public ToolTipBuilder withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    /**
     * Set the text to be displayed in the tooltip. Can be null.
     *
     * @param text the text to be display. can be null.
     * @return the builder
     */
    public ToolTipBuilder withText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Color of the tooltip, including its arrow
     *
     * @param color the color in int.
     * @return the current builder
     */
    public ToolTipBuilder withColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Color of the text inside the tooltip. Use withText to add text.
     * Beware of contrast!
     *
     * @param textColor the color in int.
     * @return the current builder
     */
    public ToolTipBuilder withTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Text Size of the text that is displayed inside the tooltip
     *
     * @param textSize the text size
     * @return the current builder
     */
    public ToolTipBuilder withTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return textColor;
    }

    public Direction getDirection() {
        return direction;
    }

    public ToolTipBuilder withShowButtons(boolean showbuttons) {
        this.showButtons = showbuttons;
        return this;
    }
    public ToolTipBuilder build() {
        return this;
    }

    /**
     * FROM_TOP is the only value. Whether the tooltip sits above or below the anchor is decided in
     * show from the available space, not from this.
     */
    public enum Direction {
        FROM_TOP
    }
}
