/*
 * Stand-in for the permission library's array helper (no registry here serves the library).
 */
package androidx.appcompat.widget;

public final class m_2 {
    /** True when the array is null or empty. */
    public static boolean b(Object[] array) {
        return array == null || array.length == 0;
    }
}
