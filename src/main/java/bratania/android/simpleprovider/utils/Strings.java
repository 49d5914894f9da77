/*
 * Joins the string forms of any objects with a delimiter.
 */
package bratania.android.simpleprovider.utils;

public final class Strings {

    public static String joinWithSpaces(Object... objects) {

        return join(" ", objects);
    }//joinWithSpaces()

    public static String join(CharSequence delimiter, Object... objects) {
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between items: join(", ", "a", 1, null) gives "a, 1, null", and
        // no objects give an empty string.
        for (int i = 0; i < objects.length; i++) {
            if (i > 0)
                sb.append(delimiter);
            sb.append(objects[i]);
        }//for

        return sb.toString();
    }//join()

    public static String joinWithChar(char ch, Object... objects) {

        return join(Character.toString(ch), objects);
    }//joinWithChar()

}//Strings
