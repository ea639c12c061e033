/*
 * Stand-in for the Android support library's ArraySet, which no reachable registry serves:
 * a Set that hands on to java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E>
{
}
