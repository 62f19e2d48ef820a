/*
 * Declares two no-argument operations, run and reset, for implementers to supply.
 */
package unnamed;

public interface Routine {
    public void run();

    public void reset();
}
