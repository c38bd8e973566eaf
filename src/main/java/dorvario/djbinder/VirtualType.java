package dorvario.djbinder;

import java.util.Hashtable;

/**
 *  Virtual type descriptor.
 */
public class VirtualType {
    final String package_;
    final String name_;
    final VirtualType superType_;
    private final Hashtable djVTIndexTable_;
    
    /**
     * Two-level dictionary: package prefix (ending in '.' or empty) maps to a table from short
     * name to the VirtualType registered there.
     */
    private static final Hashtable dico_ = new Hashtable(32);
    
    
    /**
     *  Internal constructor.
     * @param package_ Fully qualified package name to which the
     *        receiver type belongs.
     * @param name_ Short name of the receiver virtual type.
     * @param superType_ Virtual super type associated to the new created type.
     */
    private VirtualType(String package_, String name_, VirtualType superType_) {
        this.package_ = package_;
        this.name_ = name_;
        this.superType_ = superType_;
        djVTIndexTable_ = new Hashtable(8);
        // enter into the typing dictionary
        Hashtable dico = (Hashtable)dico_.get(package_);
        if (dico == null) {
            dico = new Hashtable(16);
            dico_.put(package_, dico);
        }
        dico.put(name_, this);
    }
    
    
    /**
     *  Returns (creating if necessary) the virtual type
     *  associated with the given qualified name and
     *  powered by the given virtual super type.<br>
     * <BR><BR><B>IMPORTANT LIMITATION</B>: If a virtual type already exists
     * with the given qualified name, its super type must be equal
     * to the given super type parameter.
     * @param qualifiedName Package qualified name of the virtual type to
     *        enter into the dictionary.
     * @param superType Super virtual type to be associated
     *        with the returned virtual type.
     */
    public static VirtualType create(String qualifiedName, VirtualType superType) throws InvalidVirtualTypeException {
        // A null qualifiedName is not checked here; lastIndexOf then throws NullPointerException.
        if (superType == null) {
            throw new InvalidVirtualTypeException("Super type is null");
        }
        
        // "a.b.Foo" gives index 3, package "a.b." and name "Foo". A name without a dot takes the
        // super type's package, and ".Foo" gives package "" and name "Foo".
        int index = qualifiedName.lastIndexOf('.');
        String pkg;
        
        switch (index) {
            case -1:
                pkg = superType.package_;
                break;
            case 0:
                pkg = "";
                break;
            default:
                pkg = qualifiedName.substring(0, index + 1);
        }
        String name = (index == -1) ? qualifiedName : qualifiedName.substring(index + 1);
        
        VirtualType type = VirtualType.find(pkg, name);
        
        if (type == null) {
            type = new VirtualType(pkg, name, superType);
        }
        else {
            // a virtual type with the same name already exists
            // its supertype should be the same
            if (type.superType_ != superType) {
                throw new InvalidVirtualTypeException("Virtual type already exists with a different super type");
            }
        }
        return type;
    }
    
    /**
     *  Returns (creating if necessary) the virtual type associated with
     *  the given qualified name and powered by the given real type.<br>
     * <BR><BR><B>IMPORTANT LIMITATION</B>: If a virtual type with the given
     * package qualified name already exists, its super type must be
     * the root virtual type of the given real type parameter.
     * @param qualifiedName Package qualified name of the virtual type to
     *                        enter into the dictionary.
     * @param realType Real type to be associated with the returned virtual
     *        type.<br>
     *        Typically, such a type is derived from the class of the
     *        reified object implementation used to implement the virtual
     *        type.
     */
    public static VirtualType create(String qualifiedName, Class realType) throws InvalidVirtualTypeException {
        if (realType == null) {
            throw new InvalidVirtualTypeException("Real type is null");
        }
        // Virtual type root of the hierarchy
        String rootTypeClassName = realType.getName();
        // The real class name is registered as a root type with no super type, e.g.
        // "java.lang.Object" becomes package "java.lang." and name "Object".
        VirtualType rootType = VirtualType.find(rootTypeClassName);
        if (rootType == null) {
            int index = rootTypeClassName.lastIndexOf('.');
            rootType = new VirtualType(rootTypeClassName.substring(0, index + 1),
            rootTypeClassName.substring(index + 1),
            null);
        }
        // Resolve against the dictionary
        int index = qualifiedName.lastIndexOf('.');
        String pkg;
        switch (index) {
            case -1:
                pkg = rootType.package_;
                break;
            case 0:
                pkg = "";
                break;
            default:
                pkg = qualifiedName.substring(0, index + 1);
        }
        String name = (index == -1) ? qualifiedName : qualifiedName.substring(index + 1);
        
        VirtualType type = VirtualType.find(pkg, name);
        
        if (type == null) {
            type = new VirtualType(pkg, name, rootType);
        }
        else {
            // a virtual type with the same name already exists
            // its supertype should be the same
            if (type.superType_ != rootType) {
                // The existing type must hang directly under this real class's root type, not
                // under some other virtual type.
                throw new InvalidVirtualTypeException("Virtual type already exists with a different real type");
            }
        }
        return type;
    }
    
    
    /**
     *  Internal method.<br>
     *  Return the receiver's index table.
     */
    public Hashtable djGetIndexTable() {
        return djVTIndexTable_;
    }
    
    
    /**
     *  Finds a virtual type object using its full qualified name.
     * @param qualifiedName Fully qualified name of the virtual type
     *        to look for.
     */
    public static VirtualType find(String qualifiedName) {
        // Unlike create(), an undotted name is always looked up under package "", so a type
        // created as "Foo" under a super type in "a." is found only as "a.Foo".
        int index = qualifiedName.lastIndexOf('.');
        String pkg;
        switch (index) {
            case -1:
            case 0:
                pkg = "";
                break;
            default:
                pkg = qualifiedName.substring(0, index + 1);
        }
        return VirtualType.find(pkg, (index == -1) ? qualifiedName : qualifiedName.substring(index + 1));
    }
    
    
    /**
     *  Internal generic helper.
     */
    private static VirtualType find(String pkg, String typeName) {
        Hashtable dico = (Hashtable)dico_.get(pkg);
        if (dico == null) {
            return null;
        }
        else {
            return (VirtualType)dico.get(typeName);
        }
    }
    
    
    /**
     *  Returns the total qualified name of the type.
     */
    public String getName() {
        // package_ already ends in '.' or is empty, so this yields e.g. "a.b.Foo".
        return new StringBuffer(String.valueOf(package_)).append(name_).toString();
    }
    
    
    /**
     *  Returns the virtual super type of the receiver.
     */
    public VirtualType getSupertype() {
        return superType_;
    }
    
}
