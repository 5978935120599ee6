package app.crypto;

/** Two element tuple of byte arrays. */
public final class ByteArrayPair {

    public final byte[] first;
    public final byte[] second;

    /**
     * Stores both references as given; the arrays are not copied.
     */
    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
