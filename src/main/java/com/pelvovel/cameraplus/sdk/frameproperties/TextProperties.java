/*
 * Describes one text overlay of a frame: its content, font and format strings, position and size,
 * colour, alignment, visibility, length and line breaking, and its shadow and stroke styling.
 * There is no logic here. Every field is public and paired with a getter and a setter.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

public class TextProperties {

    /**
     * Text, font, format, colour and alignment are plain strings that are neither parsed nor
     * checked here, so any value supplied is kept as it is.
     */
    public String text;
    public String font;
    public String format;
    /**
     * Position, size and minimumSize are floats without range checks, and any that are never set
     * stay 0.
     */
    public float x;
    public float y;
    public float size;
    public String color;
    public String alignment;
    public float minimumSize;
    /**
     * visible defaults to false, so a slot whose visibility was never set counts as hidden in
     * FrameProperties.containsDateOrTime.
     */
    public boolean visible;
    public float length;
    public boolean lineBreak;
    /**
     * The shadow and stroke settings are independent fields. Nothing here links a zero width, blur
     * or opacity to the matching colour.
     */
    public String shadowColor;
    public float shadowBlur;
    public float shadowOpacity;
    public float shadowOffsetX;
    public float shadowOffsetY;
    public float strokeWidth;
    public String strokeColor;

    public String getText() {
        return text;
    }

    public String getFont() {
        return font;
    }

    public String getFormat() {
        return format;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }

    public String getColor() {
        return color;
    }

    public String getAlignment() {
        return alignment;
    }

    public float getMinimumSize() {
        return minimumSize;
    }

    /**
     * FrameProperties reads this getter to decide whether date or time text counts as shown.
     */
    public boolean isVisible() {
        return visible;
    }

    public float getLength() {
        return length;
    }

    /**
     * The getter for lineBreak is named hasLineBreak rather than following the get or is pattern,
     * while its setter is setLineBreak.
     */
    public boolean hasLineBreak() {
        return lineBreak;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public float getShadowBlur() {
        return shadowBlur;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    public float getShadowOffsetX() {
        return shadowOffsetX;
    }

    public float getShadowOffsetY() {
        return shadowOffsetY;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public void setMinimumSize(float minimumSize) {
        this.minimumSize = minimumSize;
    }

    /**
     * Setters store values exactly as given. Passing false here makes the slot count as absent for
     * containsDateOrTime.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    public void setShadowColor(String shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadowBlur(float shadowBlur) {
        this.shadowBlur = shadowBlur;
    }

    public void setShadowOpacity(float shadowOpacity) {
        this.shadowOpacity = shadowOpacity;
    }

    public void setShadowOffsetX(float shadowOffsetX) {
        this.shadowOffsetX = shadowOffsetX;
    }

    public void setShadowOffsetY(float shadowOffsetY) {
        this.shadowOffsetY = shadowOffsetY;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Like the other string setters, this one accepts null, which leaves the stroke colour unset.
     */
    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }
}
