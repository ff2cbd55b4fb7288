/*
 * Declares getCount for any type that can report a count.
 */
package unnamed;

public interface Counted {
    public int getCount();
}
