/*
 * Holds an aspect ratio in lowest terms, parses it from "x:y" text and passes it through Parcels.
 * Because the constructor reduces the pair, equality, hashing and toString all work on the reduced
 * pair, so 8:6 and 4:3 are the same ratio.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An aspect ratio x:y, always kept reduced (1440:1080 is 4:3).
 */
public class AspectRatio implements Parcelable {

    public final int x;
    public final int y;

    public AspectRatio(int x, int y) {
        // x and y must not both be zero, because gcd is then 0 and the division throws
        // ArithmeticException.
        int gcd = gcd(x, y);
        this.x = x / gcd;
        this.y = y / gcd;
    }

    /**
     * Parses "x:y", e.g. "4:3".
     */
    public static AspectRatio parse(String s) {
        // Splits at the first colon, so "4:3:2" leaves "3:2" as y; that fails to parse and is
        // rethrown as IllegalArgumentException.
        int position = s.indexOf(':');
        if (position == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        try {
            return new AspectRatio(Integer.parseInt(s.substring(0, position)),
                    Integer.parseInt(s.substring(position + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public AspectRatio inverse() {
        return new AspectRatio(y, x);
    }

    public float toFloat() {
        return (float) x / y;
    }

    /**
     * This is Euclid's algorithm: for gcd(1440, 1080), 1440 % 1080 = 360, then 1080 % 360 = 0,
     * giving 360.
     */
    public static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AspectRatio)) {
            return false;
        }
        AspectRatio ratio = (AspectRatio) o;
        return x == ratio.x && y == ratio.y;
    }

    @Override
    public int hashCode() {
        // The first 16 bits of y are swapped so that 4:3 and 3:4 differ.
        return y ^ ((x << (Integer.SIZE / 2)) | (x >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {

        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readInt is x, matching the
            // order writeToParcel wrote them in.
            return new AspectRatio(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
