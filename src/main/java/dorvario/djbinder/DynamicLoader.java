/*
 * Loads classes through a custom ClassLoader that rewrites their bytecode with a DynamicMaker
 * before defining them, and builds small cast classes on demand from a byte template. loadClass
 * sends system-package names, names whose simple name starts with DA_, and names starting with the
 * djbinder prefix to the parent. It builds names ending in $djcast from castClassCode and sends
 * any other name to findClass, falling back to the parent. findClass loads the class through the
 * parent to find its .class resource, then runs a ClassBytesAction under the access context saved
 * at construction, which reads the bytes and passes them to dynamizeAndDefine.
 */
package dorvario.djbinder;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.ProtectionDomain;

final class DynamicLoader extends ClassLoader {

    /**
     * Last resort in parentLoadClass, used when the recorded parent cannot supply a class.
     */
    private final ClassLoader systemClassLoader_;
    /**
     * Loader that parentLoadClass tries first; both constructors set it to a non-null loader, so
     * it differs from the superclass parent when the loader of DynamicLoader itself is used.
     */
    private final ClassLoader myParent_;
    /**
     * Captured at construction and passed to doPrivileged in findClass, so resource reads run with
     * the permissions of whoever created this loader, not those of the code that triggered
     * loading.
     */
    private AccessControlContext accCtx_;


    /**
     * super() gives the superclass the system loader as parent, while myParent_ is the loader that
     * loaded DynamicLoader.
     */
    public DynamicLoader() {
        super();

        systemClassLoader_ = ClassLoader.getSystemClassLoader();

        // The DynamicLoader class is looked up once and cached in the static field; later
        // constructions reuse it.
        ClassLoader parent = getClassLoaderOf(
              dynamicLoaderClass != null ? dynamicLoaderClass :
                    ( dynamicLoaderClass = classForName("dorvario.djbinder.DynamicLoader") )
                                          );

        // A null loader means the bootstrap loader, which cannot be called directly, so the system
        // loader takes its place.
        if (parent == null) {
           parent = systemClassLoader_;
        }
    
        myParent_ = parent;

        /* Record the context of our caller */
        accCtx_ = AccessController.getContext();
    }

    /**
     * A null argument falls back to the same parent choice as the no-argument constructor;
     * otherwise the given loader becomes both the superclass parent and myParent_.
     */
    DynamicLoader(ClassLoader loader) {
        super(loader);

        systemClassLoader_ = ClassLoader.getSystemClassLoader();

        ClassLoader parent;
        if (loader == null) {
            parent = getClassLoaderOf(
                  dynamicLoaderClass != null ? dynamicLoaderClass :
                        ( dynamicLoaderClass = classForName("dorvario.djbinder.DynamicLoader") )
                                              );
            if (parent == null) {
               parent = systemClassLoader_;
            }
        } else {
            parent = loader;
        }

        myParent_ = parent;

        /* Record the context of our caller */
        accCtx_ = AccessController.getContext();
    }
    
    /**
     * Lazily filled by the constructors without synchronization; two threads may both look it up,
     * but they store the same Class.
     */
    static Class dynamicLoaderClass = null;
    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
     * inside a constructor's field initialisation without a throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }


    /*
     * Template of a cast class file. Even entries are copied as they are,
     * odd entries are replaced by parts built from the requested class name.
     */
    private final byte[][] castClassCode = {
            { (byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE, 0, 3, 0, 45, 0, 39, 10, 0, 8, 0, 27, 7, 0, 28, 7, 0,
            29, 8, 0, 38, 10, 0, 30, 0, 31, 10, 0, 30, 0, 32, 7, 0, 33, 7, 0, 34, 1, 0, 6, 60, 105,
            110, 105, 116, 62, 1, 0, 3, 40, 41, 86, 1, 0, 4, 67, 111, 100, 101, 1, 0, 15, 76, 105, 110, 101, 78, 117,
            109, 98, 101, 114, 84, 97, 98, 108, 101, 1, 0, 18, 76, 111, 99, 97, 108, 86, 97, 114, 105, 97, 98, 108, 101,
            84, 97, 98, 108, 101, 1, 0, 4, 116, 104, 105, 115, 1 },

            { 0, 28, 76, 106, 97, 118, 97, 47, 105, 111, 47, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109, 36, 100, 106, 99, 97, 115, 116, 59 },

            { 1, 0, 6, 100, 106, 67, 97, 115, 116, 1 },

            { 0, 41, 40, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 59, 41, 76, 106, 97, 118, 97, 47, 105, 111,
            47, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109, 59 },

            { 1, 0, 1, 116, 1, 0, 18, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116,
            59, 1, 0, 1, 101, 1, 0, 30, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 67, 108, 97, 115, 115, 67, 97,
            115, 116, 69, 120, 99, 101, 112, 116, 105, 111, 110, 59, 1, 0, 10, 69, 120, 99, 101, 112, 116, 105, 111, 110,
            115, 1, 0, 12, 100, 106, 73, 110, 115, 116, 97, 110, 99, 101, 79, 102, 1, 0, 21, 40, 76, 106, 97, 118, 97, 47,
            108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 59, 41, 90, 1, 0, 10, 83, 111, 117, 114, 99, 101, 70,
            105, 108, 101, 1 },

            { 0, 16, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109 },

            { 46, 106, 97, 118, 97, 12, 0, 9, 0, 10, 1 },

            { 0, 19, 106, 97, 118, 97, 47, 105, 111, 47, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109 },

            { 1, 0, 28, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 67, 108, 97, 115, 115, 67, 97, 115, 116, 69, 120, 99, 101,
            112, 116, 105, 111, 110, 7, 0, 35, 12, 0, 16, 0, 36, 12, 0, 23, 0, 37, 1 },

            { 0, 26, 106, 97, 118, 97, 47, 105, 111, 47, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109, 36, 100, 106, 99, 97, 115, 116 },

            { 1, 0, 16, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 1, 0, 25, 100, 111, 114, 118,
            97, 114, 105, 111, 47, 100, 106, 98, 105, 110, 100, 101, 114, 47, 77, 97, 110, 97, 103, 101, 114, 1, 0, 56,
            40, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 59,
            76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 83, 116, 114, 105, 110, 103, 59, 41,
            76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 59, 1,
            0, 39, 40, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 79, 98, 106, 101, 99, 116, 59,
            76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 83, 116, 114, 105, 110, 103, 59, 41, 90, 1 },

            { 0, 19, 106, 97, 118, 97, 46, 105, 111, 46, 80, 114, 105, 110, 116, 83, 116, 114, 101, 97, 109 },

            { 0, 33, 0, 7, 0, 8, 0, 0, 0, 0,
              0, 3, 0, 2, 0, 9, 0, 10, 0, 1,
              0, 11, 0, 0, 0, 51, 0, 1, 0, 1,
              0, 0, 0, 5, 42, -73, 0, 1, -79, 0,
              0, 0, 2, 0, 12, 0, 0, 0, 10, 0,
              2, 0, 0, 0, 8, 0, 4, 0, 10, 0,
              13, 0, 0, 0, 12, 0, 1, 0, 0, 0,
              5, 0, 14, 0, 15, 0, 0, 0, 25, 0,
              16, 0, 17, 0, 2, 0, 11, 0, 0, 0,
              84, 0, 2, 0, 3, 0, 0, 0, 20, 42,
              -64, 0, 2, 76, 43, -80, 76, 42, 18, 4,
              -72, 0, 5, -64, 0, 2, 77, 44, -80, 0,
              1, 0, 0, 0, 7, 0, 7, 0, 3, 0,
              2, 0, 12, 0, 0, 0, 10, 0, 2, 0,
              0, 0, 16, 0, 8, 0, 20, 0, 13, 0,
              0, 0, 22, 0, 2, 0, 0, 0, 20, 0,
              18, 0, 19, 0, 0, 0, 8, 0, 12, 0,
              20, 0, 21, 0, 1, 0, 22, 0, 0, 0,
              4, 0, 1, 0, 3, 0, 25, 0, 23, 0,
              24, 0, 1, 0, 11, 0, 0, 0, 60, 0,
              2, 0, 1, 0, 0, 0, 18, 42, -63, 0,
              2, -103, 0, 7, 4, -89, 0, 9, 42, 18,
              4, -72, 0, 6, -84, 0, 0, 0, 2, 0,
              12, 0, 0, 0, 6, 0, 1, 0, 0, 0,
              27, 0, 13, 0, 0, 0, 12, 0, 1, 0,
              0, 0, 18, 0, 18, 0, 19, 0, 0, 0,
              1, 0, 25, 0, 0, 0, 2, 0, 26 }
        };
    /**
     * Defines the byte codes for a cast class.
     * The given name has the form <classname>$djcast where classname is a real class name like : java.lang.String, dorvario.djbinder.ConstReader, etc.
     * The class file is built from the template in castClassCode, filling in the parts derived from the name.
     */    
    private Class createCastClass(String classname) throws ClassNotFoundException {
        // Byte count of the full name, including the "$djcast" suffix; every "length - 7" below is
        // the byte count without those seven trailing characters, since loadClass only calls this
        // for names ending in "$djcast".
        int length = classname.getBytes().length; // in bytes, as the class file counts them
        // Internal form with slashes, used by cases 1, 3, 7 and 9; case 0x0B copies the dotted
        // form instead.
        byte[] classNameBytes = classname.replace('.', '/').getBytes();
        // Byte count of the package prefix including its final dot; with no dot, lastIndexOf gives
        // -1, the substring is empty and pos is 0. For "java.lang.String$djcast", pos is 10.
        int pos = classname.substring(0, classname.lastIndexOf('.') + 1).getBytes().length;
        //get total size first
        int size = 0;
        boolean control = true;
        // The first pass sums only the even, verbatim entries; odd entries contribute nothing here
        // because the switch below writes its own bytes for them.
        for (int i=0; i<castClassCode.length; i++) {
            if (control) {
                size += castClassCode[i].length;
            } 
            control = !control;
        }
        // Each following line matches the bytes one odd case writes: two length bytes plus the
        // copied name bytes plus any fixed bytes. This line is case 1, the next is case 3, then
        // cases 5, 7, 0x0B and 9, so offset ends exactly at size.
        size += 3 + length + 1;
        size += 23 + (length - 7) + 1;
        size += 2 + length - pos;
        size += 2 + (length - 7);
        size += 2 + (length - 7);
        size += 2 + length;
        byte[] tabByte = new byte[size];
        int offset = 0;
        control = true;
        for (int i=0; i<castClassCode.length; i++) {
            if (control) {
                System.arraycopy(castClassCode[i], 0, tabByte, offset, castClassCode[i].length);
                offset += castClassCode[i].length;
            } else {
                switch (i) {
                    case 0x01:
                        // Each replaced part starts with a two-byte big-endian length, high byte
                        // as the quotient by 256 and low byte as the remainder. For
                        // "java.lang.String$djcast" (23 bytes) this writes 0, 25, which counts the
                        // 'L', the 23 name bytes and the ';'.
                        tabByte[offset++] = (byte)((length + 2) / 256);
                        tabByte[offset++] = (byte)((length + 2) % 256);
                        tabByte[offset++] = (byte)0x0004C; // 'L'
                        System.arraycopy(classNameBytes, 0, tabByte, offset, length);
                        offset += length;
                        tabByte[offset++] = (byte)0x003B; // ';'
                        break;
                    case 0x03:
                        // The 22 counted here are the 21 template bytes copied below plus the
                        // closing ';'; the two length bytes stored in the template entry are
                        // skipped by starting the copy at index 2.
                        tabByte[offset++] = (byte)((22 + (length - 7)) / 256);
                        tabByte[offset++] = (byte)((22 + (length - 7)) % 256);
                        System.arraycopy(castClassCode[i], 2, tabByte, offset, 21);
                        offset += 21;
                        System.arraycopy(classNameBytes, 0, tabByte, offset, (length - 7));
                        offset += length - 7;
                        tabByte[offset++] = (byte)0x003B; // ';'
                        break;
                    case 0x05:
                        // Copies only the simple-name part after the package prefix; the stored
                        // length is five more than the bytes copied here. For the String example,
                        // 13 bytes are copied and 18 is written.
                        tabByte[offset++] = (byte)((length - pos + 5) / 256);
                        tabByte[offset++] = (byte)((length - pos + 5) % 256);
                        System.arraycopy(classNameBytes, pos, tabByte, offset, (length - pos));
                        offset += length - pos;
                        break;
                    case 0x07:
                        tabByte[offset++] = (byte)((length - 7) / 256);
                        tabByte[offset++] = (byte)((length - 7) % 256);
                        System.arraycopy(classNameBytes, 0, tabByte, offset, (length - 7));
                        offset += length - 7;
                        break;
                    case 0x09:
                        tabByte[offset++] = (byte)(length / 256);
                        tabByte[offset++] = (byte)(length % 256);
                        System.arraycopy(classNameBytes, 0, tabByte, offset, length);
                        offset += length;
                        break;
                    case 0x0B:
                        tabByte[offset++] = (byte)((length - 7) / 256);
                        tabByte[offset++] = (byte)((length - 7) % 256);
                        // Uses the dotted class name, so this part keeps '.' separators where the
                        // other parts use '/'.
                        System.arraycopy(classname.getBytes(), 0, tabByte, offset, (length - 7));
                        offset += length - 7;
                        break;
                    }
            }
            control = !control;
        }
		
        Class cl = null;
        // Any Error from defineClass, including a format or linkage error in the built bytes, is
        // printed and turned into ClassNotFoundException, so loadClass reports the cast class as
        // not found.
        try {
            // Any Error from defineClass is printed and the class is not found.
            cl = this.defineClass(classname, tabByte, 0, tabByte.length);
        } catch (Error e) {
            System.out.println("defineClass - Exception: " + e.getMessage());
            throw new ClassNotFoundException(classname);
        }
		
        return cl;
    }

    /**
     * Called back from ClassBytesAction with a buffer whose valid bytes are the first
     * classDataLen; DynamicMaker produces the rewritten class bytes.
     */
    final Class dynamizeAndDefine(String name, byte[] classData, int classDataLen, ProtectionDomain pd) throws ClassNotFoundException {

        DynamicMaker dynamizer;

        try {
          dynamizer = new DynamicMaker(classData, 0, classDataLen, this);
        } catch(ImpossibleBindingException ibe) {
          System.out.println(  "WARNING: Impossible dynamic binding for class : " + name+", Reason: "+ibe.getMessage() );
          // When DynamicMaker rejects the class, the original bytes are defined unchanged and
          // without the pd argument, so the default protection domain applies on this path only.
          return defineClass(name, classData, 0, classDataLen);
        }
      
        // The rewritten bytes are defined with the protection domain of the parent-loaded class,
        // so the new class gets the same code source and permissions.
        return defineClass(name, dynamizer.getBytes(), dynamizer.getOffset(),
                           dynamizer.getLength(), pd);
    }


    /*
     * This is where we load the actual bytes for the requested class.
     *
     * Parameters:
     *   className - The requested class's name
     *
     * See also: ClassLoader.findClass
     */

    protected Class findClass(String className) throws ClassNotFoundException {
        // The resource is the simple class name plus ".class"

        String resourceName;
        // The resource name is the simple name plus ".class", because Class.getResource resolves a
        // relative name against the package of callerClass. For "a.b.Foo" it is "Foo.class"; a
        // name without a dot is used whole.
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex == -1) {
            resourceName = className + ".class";
        } else {
            resourceName = className.substring(dotIndex + 1) + ".class";
        }

        /* The class as loaded by the parent, used to locate the resource */
        final Class callerClass = parentLoadClass(className);

        // Fetch via PrivilegedExceptionAction using the context we saved in the constructor
        try {
            // The lookup needs a class the parent can load; if the parent cannot, parentLoadClass
            // throws before any bytes are read.
            return (Class) AccessController.doPrivileged(
                new ClassBytesAction(callerClass, className, resourceName, this), accCtx_
            );
        } catch (PrivilegedActionException pae) {
            // ClassBytesAction.run declares only ClassNotFoundException, so the wrapped exception
            // is always of that type.
            throw (ClassNotFoundException) pae.getException();
        }
    }

    /* Helper function which gets the class loader of a class */
    private static ClassLoader getClassLoaderOf(final Class c) {
        // Run privileged because Class.getClassLoader may require a permission under a security
        // manager; it returns null for classes of the bootstrap loader.
        return (ClassLoader) AccessController.doPrivileged(
               new PrivilegedAction() {
                   public Object run() {
                       return c.getClassLoader();
                   }
               }
        );
    }

    // Classes of system packages, "DA_" classes and djbinder classes are
    // delegated to the parent; cast classes are generated; other classes
    // are loaded by findClass, falling back to the parent.

    protected synchronized Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException {

        Class result;


        // delegate system packages
        if ( !className.endsWith("$djcast") ) {
            // Each prefix test also requires the last dot to sit at or after the prefix's own dot,
            // so the name has a package within that prefix, not just a matching first word.
            int lastDot = className.lastIndexOf('.');
            if (  (lastDot >= 7 && className.regionMatches(0, "com.sun.", 0, 8)) ||
                  (lastDot >= 4 && className.regionMatches(0, "java.", 0, 5)) ||
                  (lastDot >= 3 && className.regionMatches(0, "jdk.", 0, 4)) ||
                  (lastDot >= 5 && className.regionMatches(0, "javax.", 0, 6)) ||
                  (lastDot >= 7 && className.regionMatches(0, "org.omg.", 0, 8)) ||
                  (lastDot >= 3 && className.regionMatches(0, "sun.", 0, 4)) ||
                  (lastDot >= 4 && className.regionMatches(0, "sunw.", 0, 5))  
               ) {
                    return parentLoadClass(className); // delegate to parent class-loader
            }

            // Tests the simple name after the last dot; with no dot, lastDot is -1 and the test
            // starts at index 0.
            if ( className.regionMatches(lastDot+1, "DA_", 0, 3) ) {
                return parentLoadClass(className); // delegate to parent class-loader
            }

            // if class to load is come from djbinder package
            if ( className.regionMatches(0, "dorvario.djbinder.", 0, 16)  ) {
                return parentLoadClass(className); // delegate to parent class-loader
            }

       }

        // Check whether this loader already defined the class
        result = findLoadedClass(className);

        // A class this loader has already defined is returned again instead of being defined
        // twice, which defineClass would reject; the synchronized method keeps this check and the
        // define together.
        if (result == null) {

            // if the given class is a cast class
            if (className.endsWith("$djcast")) {
                // Cast classes are only ever generated, never read from a resource or asked of the
                // parent.
                result = createCastClass(className);
            } else {
                // Try to find this class using our findClass method
                try {
                    // A class that findClass cannot read or define is left to the parent, so it is
                    // loaded without the dynamic rewriting.
                    result = findClass(className);
                } catch (ClassNotFoundException cnfe) {
                    // delegate to parent
                    result =  parentLoadClass(className);
                }
            }

        }

        if (resolveIt) {
            resolveClass(result);
        }

        return result;
    }


    /**
     * Tries myParent_ first and ignores its failure, then asks the system loader, whose
     * ClassNotFoundException reaches the caller.
     */
    private Class parentLoadClass(String className) throws ClassNotFoundException {
        if (myParent_ != null) {
            try {
                return myParent_.loadClass(className);
            } catch (ClassNotFoundException cnfe) {}
        }

        if (systemClassLoader_ != null) {
            return systemClassLoader_.loadClass(className);
        } else {
            throw new ClassNotFoundException("There is no parent class loader");
        }
    }

}
