/*
 * A FrozenFrame whose hasProbe always returns true.
 */
package app.imaging;

public class StubDevice extends FrozenFrame {
    @Override
    public boolean hasProbe() {return true;}
}
