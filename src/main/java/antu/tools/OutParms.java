/*
 * Mutable holder for one long length value, set and read back.
 */
package antu.tools;

public class OutParms {
    long length;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
