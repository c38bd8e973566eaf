package dorvario.djbinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Reads a class file through the resource of the parent-loaded class and hands the bytes to owner
 * for rewriting and definition.
 */
final class ClassBytesAction implements PrivilegedExceptionAction { 

    private final String className, resourceName;
    private final DynamicLoader owner;
    private final  Class parentClass;

    /** Construct a PrivilegedExceptionAction to get the byte data for
     *  the class - using standard "resource" methods.
     *
     *  @param callerClass  - the class loaded by the parent, used to locate the resource
     *  @param className    - the class we want the bytes of
     *  @param resourceName - the name of the class file resource
     *  @param owner        - the DynamicLoader we are working for
     */
    ClassBytesAction(Class callerClass, String className, String resourceName, DynamicLoader owner) {
        this.parentClass = callerClass;
        this.className = className;
        this.resourceName = resourceName;
        this.owner = owner;
    }

    /** run - standard method for PrivilegedExceptionAction
     *  this method is invoked by AccessController.doPrivileged()
     */
    public Object run() throws ClassNotFoundException {

        /* Read the class file into a byte array */
        byte[] bytecode = new byte[4096];
        int classLen = 0;
        int n = 0;

        URL u = parentClass.getResource(resourceName);

        try (InputStream is = u.openStream()) { // closed when read, or on failure

          // Each pass leaves exactly 4096 free bytes after classLen, so read never gets a zero
          // length and the loop ends only at end of stream (-1).
          while ( (n = is.read(bytecode, classLen, bytecode.length-classLen) ) > 0) {
              classLen += n;

              /* Grow the buffer after each read */
              byte[] newbytecode = new byte[classLen+4096];
              System.arraycopy(bytecode, 0, newbytecode, 0, bytecode.length);
              bytecode = newbytecode;
          }

        } catch (IOException ie) {
          // Becomes ClassNotFoundException, which doPrivileged wraps in PrivilegedActionException
          // for findClass to unwrap.
          throw new ClassNotFoundException(className);
        }

        // Only the first classLen bytes are valid; the defined class gets the protection domain of
        // the parent-loaded class.
        return owner.dynamizeAndDefine(className, bytecode, classLen, parentClass.getProtectionDomain());
    }
}
