package dorvario.djbinder;

/**
 *  System version stamp.
 */
public class Version {
    /**
     *  A comment describing briefly the current version of
     *  the <B><I>entire </I></B>package.
     */
    String internalCode() {
        // Package-private, so only classes in dorvario.djbinder can read this code; main() never
        // prints it.
        return "basic:1.0.0";
    }
    
    
    /**
     *  Returns the date at which the version was created.
     */
    private static String date() {
        return "February 10, 2000";
    }
    
    
    /**
     *  Returns a short description of the binder type.
     */
    private static String description() {
        return "DJBinder Basic version 1.0";
    }
    
    
    /**
     *  Prints out the current version description and date to stdout.
     * @param argv Usage parameter.  Should be omitted.
     */
    public static void main(String[] argv) {
        // Prints the description line first, then the date line.
        System.out.println(description());
        System.out.println(date());
    }
}
