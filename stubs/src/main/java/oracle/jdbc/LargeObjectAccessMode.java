/*
 * Stand-in for the database vendor's oracle.jdbc.LargeObjectAccessMode (not available here).
 */
package oracle.jdbc;

public enum LargeObjectAccessMode {
    /**
     * Only MODE_READONLY here; the driver's enum also has MODE_READWRITE.
     */
    MODE_READONLY
}
