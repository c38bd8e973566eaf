/*
 * Holds one shared public static DjObject, null until assigned.
 */
package dorvario.djbinder;

public class Dj
{
    public static DjObject object = null;
}
