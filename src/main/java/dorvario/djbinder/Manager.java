/*
 * Links a main object (DynamicObject) to helper objects (DynamicImplementation) found by
 * reflection from class naming rules, and lets callers create, cast to, compare and test types
 * through those helpers. getImi turns a requested class name into an ImplementationMetaInfo
 * pairing a slot number with a djFactory method, cached in the hash table each main object
 * carries. getTargetObject then reads or lazily fills that slot in the object's implementations
 * array. Both per-object structures are shared by every thread using the object, so their updates
 * are guarded by the string locks below.
 */
package dorvario.djbinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

public class Manager {
    private Manager() {}  // No instances allowed

    /**
     * Argument list for the reflective IMPLEMENTS call: one null element, so that method receives
     * null for its single parameter of the requested type.
     */
    private static Object[] implementParamValue_ = { null };
    /**
     * Cached marker with slot -1 for a class name no helper implements; NEW throws on it and
     * getTargetObject returns null.
     */
    private static ImplementationMetaInfo notImplemented_ = new ImplementationMetaInfo((short) -1, null);
    /**
     * Cached marker with slot -2 for a class name the main object satisfies itself;
     * getTargetObject returns the object unchanged, while NEW refuses it.
     */
    private static ImplementationMetaInfo mainObjectItself_ = new ImplementationMetaInfo((short) -2, null);

    /**
     * String literals are interned, so synchronizing on these makes each critical section a single
     * JVM-wide lock shared by every main object, not a per-object lock.
     */
    private static String CRITICAL_SECTION_setIndex = "setIndex";
    private static String CRITICAL_SECTION_linkDi  = "linkDi";
    private static String CRITICAL_SECTION_modifyIndexTable = "modifyIndexTable";

    public final static Object NEW(DynamicObject self, String diClassName)
            throws ClassNotFoundException {
        return NEW(self, diClassName, null);
    }

    /**
     * Builds a fresh helper on each call and returns it without storing it in the implementations
     * array. A simple name starting with DI_ is loaded directly as the helper class; any other
     * name goes through the cached getImi lookup. Every failure surfaces as
     * ClassNotFoundException.
     */
    public final static Object NEW(DynamicObject self, String diClassName, Object param)
            throws ClassNotFoundException {
        if (diClassName == null) {
            throw new ClassNotFoundException("Class name is null");
        }
        Class diCl = null;
        ImplementationMetaInfo imi = null;

        // Checks the text after the last dot: for a.b.DI_Foo the last dot is at 3, so matching
        // starts at 4 and succeeds; a name without dots starts at 0.
        boolean isRelative = diClassName.regionMatches(diClassName.lastIndexOf('.') + 1, "DI_", 0, 3);

        if (isRelative) {
            diCl = self.getClass().getClassLoader().loadClass(diClassName);
            // The slot number 0 is never read on this path. Without a djFactory the factory is
            // null, and the invoke below then throws, which the generic catch turns into
            // ClassNotFoundException.
            imi = new ImplementationMetaInfo((short) 0, getFactory(diCl));
        } else {
            imi = getImi(self, diClassName);
        }

        // getImi returns null, uncached, for an array main object, an unloadable class name, a
        // virtual type that does not match the class, or an IMPLEMENTS call that fails or returns
        // null.
        if (imi == null) { // It is impossible to find the implementation resource
            throw new ClassNotFoundException("Impossible to find " +
                                             diClassName + " for object " +
                                             self.getClass().getName() + " (1)");
        }

        DynamicImplementation di;
        switch (imi.index_) {
            case -1: // In this case, exception should be raised.
                throw new ClassNotFoundException("Impossible to find " +
                                                 diClassName + " for object " +
                                                 self.getClass().getName() + " (2)");
            case -2: // In this case, exception should be raised.
                throw new ClassNotFoundException("Impossible to create its own class (" +
                                                 self.getClass().getName() + ") (3)");
            default:
                String reason;
                try {
                    di = (DynamicImplementation)(imi.factory_.invoke(null, null));

                    di.djSetMainObject(self);
                    di.init(param);
                    return di;
                } catch (InvocationTargetException e) {
                    // Reflection wraps what djFactory throws, so the inner exception's message is
                    // the one reported.
                    reason = e.getTargetException().getMessage();
                } catch (Exception e) {
                    reason = e.getMessage();
                }

                throw new ClassNotFoundException("Impossible to create " + diClassName +
                                                 " for object " + self.getClass().getName() +
                                                 ". The reason is: " + reason);
        }
    }

    /**
     * Accepts either the main object or any of its helpers and returns whichever of them serves
     * the requested type. A DynamicObject that is also Cloneable is not taken as a main object
     * here. The lookup can create and initialize the helper as a side effect.
     */
    public final static Object djCast(Object obj, String toC)
            throws ClassCastException {
        DynamicObject target = null;

        if ((obj instanceof DynamicObject) && !(obj instanceof Cloneable)) {
            target = (DynamicObject) obj;
        } else if (obj instanceof DynamicImplementation) {
            target = ((DynamicImplementation) obj).djGetMainObject();
        } else {
            throw new ClassCastException("Cannot cast " + obj.getClass().getName() + " into " + toC);
        }

        Object result = getTargetObject(target, toC);

        if (result != null) {
            return result;
        } else {
            throw new ClassCastException("Cannot cast " + target.getClass().getName() + " into " + toC);
        }
    }

    /**
     * Equal when identical, or when both are DynamicBinding reporting the same main object; any
     * other argument fails the cast and yields false.
     */
    public final static boolean djEqual(Object obji, Object obj) {
        if (obji == obj) {
            return true;
        }

        if ((obji == null) || (obj == null)) {
            return false;
        }

        try {
            return (((DynamicBinding)obji).djGetMainObject() ==
                    ((DynamicBinding)obj).djGetMainObject());
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Same routing as djCast, but answers false instead of throwing; a true answer can still
     * create and initialize the helper.
     */
    public final static boolean djInstanceOf(Object obj, String opClass) {
        if (obj == null) {
            return false;
        }

        DynamicObject target = null;

        if ((obj instanceof DynamicObject) && !(obj instanceof Cloneable)) {
            target = (DynamicObject) obj;
        } else if (obj instanceof DynamicImplementation) {
            target = ((DynamicImplementation) obj).djGetMainObject();
        } else {
            return false;
        }

        return (getTargetObject(target, opClass) != null);
    }

    /**
     * Returns null when there is no public no-argument djFactory or the security check denies
     * access.
     */
    public final static Method getFactory(Class cl) {
        Method factory = null;

        try {
            factory = cl.getMethod("djFactory", null);
        } catch (java.lang.NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }

        return factory;
    }

    /**
     * Positive results and the -1 marker are cached in the object's index table, so each name is
     * searched once per object; null results are not cached and are searched again. Candidate
     * helper class names come first from the virtual types, then from Java superclasses.
     */
    private final static ImplementationMetaInfo getImi(DynamicObject obj, String className) {
        Hashtable index = null;
        ImplementationMetaInfo imi = null;

        Class cl = obj.getClass();
        String origClassName = cl.getName();

	if (origClassName.charAt(0) == '[') {
            return null;
        }

        if (origClassName.equals(className)) {
            return mainObjectItself_;
        }

        // The index table is created only once, under a lock
        if ((index = obj.djGetIndexTable()) == null) {
            // Double-checked creation: the second read under the lock keeps two threads from
            // installing separate tables, one of which would lose its entries.
            synchronized (CRITICAL_SECTION_setIndex) {
                if ((index = obj.djGetIndexTable()) == null) {
                    index = new Hashtable(16);
                    obj.djSetIndexTable(index);
                } else {
                    imi = (ImplementationMetaInfo) (index.get(className));
                }
            }
        } else {
            imi = (ImplementationMetaInfo) (index.get(className));
        }

        if (imi != null) {
            return imi;
        }

        ClassLoader loader = cl.getClassLoader();

        Class interf = null;

        try {
            interf = loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }

        // The object already is an instance of the requested type, so it stands for itself.
        if (interf.isInstance(obj)) {
            index.put(className, mainObjectItself_);
            return mainObjectItself_;
        }

        Class[] params = { interf };

        VirtualType rootOpClass = null,
              opClass = null;

        String[] impClassName = new String[2];

        int c = origClassName.lastIndexOf('.');

        String pkg,
            basename;

        boolean mangleClass = ((obj instanceof VirtuallyTyped) && ((opClass = ((VirtuallyTyped) obj).getVirtualType()) != null));

        if (mangleClass) { /* The class is vitually typed */
            rootOpClass = opClass;
            while (rootOpClass.superType_ != null) {
                rootOpClass = rootOpClass.superType_;
            }

            // Virtual types apply only when the Java class name equals the root's package_ plus
            // name_. package_ must end with a dot or be empty: package_ a. and name_ Sub give
            // a.DI_Sub__ and a.djbinder.DI_Sub__.
            if (origClassName.equals(rootOpClass.package_ + rootOpClass.name_)) {
                impClassName[0] = opClass.package_ + "DI_" + opClass.name_ + "__";
                impClassName[1] = opClass.package_ + "djbinder." + "DI_" + opClass.name_ + "__";
            } else {
                return null;
            }

            if (opClass == rootOpClass) {
                opClass = null;
            }
        } else { /* The class is NOT vitually typed */
            // For a.b.Foo the last dot is at 3, giving pkg a.b. and basename Foo, so both
            // candidates are a.b.DI_Foo__.
            pkg = origClassName.substring(0, c + 1);
            basename = origClassName.substring(c + 1);

            impClassName[0] = pkg + "DI_" + basename + "__";
            impClassName[1] = pkg + "DI_" + basename + "__";
        }

        // The requested type's simple name is appended to each prefix: target x.Bar with object
        // a.b.Foo tries a.b.DI_Foo__Bar.
        c = className.lastIndexOf('.');
        basename = (c == -1) ? className : className.substring(c + 1);

        Method impl = null;
        Method factory = null;

        String impliClassName = null;

        // Walk up the virtual types, then the superclasses, looking for an IMPLEMENTS method
        do {
            // The first candidate that loads and has a public IMPLEMENTS taking the requested type
            // wins; load, lookup and security failures move on to the next one.
            for (int i = 0; i < impClassName.length; i++) {
                try {
                    impliClassName = impClassName[i] + basename;
                    impl = (loader.loadClass(impliClassName)).getMethod("IMPLEMENTS", params);
                    break;
                } catch (ClassNotFoundException e) {
                } catch (java.lang.NoSuchMethodException e) {
                } catch (java.lang.SecurityException e) {
                }
            }

            if (impl != null) {
                break;
            }

            // Each round climbs one virtual supertype; the root's prefixes are still tried once,
            // because opClass is cleared only after they are set.
            if (opClass != null) {
                opClass = opClass.superType_;

                impClassName[0] = opClass.package_ + "DI_" + opClass.name_ + "__";
                impClassName[1] = opClass.package_ + "djbinder." + "DI_" + opClass.name_ + "__";

                if (opClass == rootOpClass) {
                    opClass = null;
                }

                continue;
            }

            // Even for virtually typed objects this walk starts at the object's own class, and it
            // ends after java.lang.Object, whose superclass is null.
            cl = cl.getSuperclass();

            if (cl == null) {
                break;
            }

            origClassName = cl.getName();

            c = origClassName.lastIndexOf('.');
            pkg = origClassName.substring(0, c + 1);
            String superBasename = origClassName.substring(c + 1);

            impClassName[0] = pkg + "DI_" + superBasename + "__";
            impClassName[1] = pkg + "DI_" + superBasename + "__";
        } while (true);

        if (impl == null) {
            index.put(className, notImplemented_);
            return notImplemented_;
        }

        try {
            // A null factory or a reflective failure gives null, and nothing is cached.
            if ((factory = (Method) impl.invoke(null, implementParamValue_)) == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }

        synchronized (CRITICAL_SECTION_modifyIndexTable) {
            imi = (ImplementationMetaInfo) index.get(className);

            if (imi != null) {
                return imi;
            }

            Iterator it = index.values().iterator();
            ImplementationMetaInfo c1;
            boolean found = false;

            // A factory already cached under another name reuses that slot, so two requested types
            // served by the same helper class share one helper instance. Method.equals compares
            // declaring class, name and signature.
            while (it.hasNext()) { // Search if this implementation was already be indexed
                c1 = (ImplementationMetaInfo) it.next();

                if (factory.equals(c1.factory_)) {
                    imi = c1;
                    found = true;
                    break;
                }

            }

            if (!found) {
                // The new slot is the current table size, markers included: a table holding two
                // names gives slot 2. Slot numbers can therefore skip values, leaving unused cells
                // in the implementations array.
                imi = new ImplementationMetaInfo((short) index.size(), factory);
            }

            index.put(className, imi);
        }
        return imi;
    }

    /**
     * Returns null when no helper applies, the object itself for the -2 marker, or the helper in
     * the object's slot, creating it on first use. The slot is first read without locking. On a
     * miss, linkDi guards installing a WaitingForInitialization placeholder, and init then runs
     * outside linkDi while the placeholder's monitor is held.
     */
    private final static Object getTargetObject(DynamicObject obj, String className) {
        ImplementationMetaInfo imi = getImi(obj, className);

        if (imi == null) { // It is impossible to find the implementation resource
            return null;
        }

        DynamicImplementation[] difs = null;
        DynamicImplementation di = null;
        int difsLen;

        switch (imi.index_) {
            case -1: // Not implemented
                return null;
            case -2: // In this case the object is from the same type of the target one
                return obj;
            default:
                difs = obj.djGetImplementations();

                // A missing array counts as length 0, so an object's first helper lookup always
                // takes the creation path.
                difsLen = (difs == null) ? 0 : difs.length;

                if (imi.index_ >= difsLen ||
                    (di = difs[imi.index_]) == null) {
                    synchronized (CRITICAL_SECTION_linkDi) {
                        difs = obj.djGetImplementations();
                        difsLen = (difs == null) ? 0 : difs.length;
                        
                        if (imi.index_ < difsLen) {
                            if ((di = difs[imi.index_]) != null) {
                                // Leaves the switch for the wait loop below, since the slot may
                                // still hold another thread's placeholder.
                                break;
                            }
                        }

                        try {
                            // A factory failure leaves the slot untouched, so a later call tries
                            // again.
                            di = (DynamicImplementation)(imi.factory_.invoke(null, null));
                        } catch (IllegalArgumentException e) {
                            return null;
                        } catch (IllegalAccessException e) {
                            return null;
                        } catch (InvocationTargetException e) {
                            return null;
                        }

                        if (imi.index_ < difsLen) {
                            difs[imi.index_] = new WaitingForInitialization();
                        } else { // The array of implementations should increase.
                            // Grows to exactly slot + 1: slot 3 with length 2 gives length 4, with
                            // cells 0 and 1 copied and cell 2 empty.
                            DynamicImplementation[] difsaux =
                            new DynamicImplementation[imi.index_ + 1];

                            if (difs != null) {
                                System.arraycopy(difs, 0, difsaux, 0, difsLen);
                            }

                            difs = difsaux;
                            difs[imi.index_] = new WaitingForInitialization();
                            obj.djSetImplementations(difs);
                        }
                    }

                    // Lock the placeholder, which waiting threads also lock to read the slot. The
                    // array is fetched again, under linkDi, because growth may have replaced it.
                    // A failed init empties the slot, so a later cast tries again.
                    synchronized (difs[imi.index_]) {
                        // ready stays null if djSetMainObject or init throws; that exception still
                        // reaches the caller after the slot is emptied.
                        DynamicImplementation ready = null;
                        try {
                            di.djSetMainObject(obj);
                            di.init(null);
                            ready = di;
                        } finally {
                            synchronized (CRITICAL_SECTION_linkDi) {
                                obj.djGetImplementations()[imi.index_] = ready;
                            }
                        }
                    }
                    return di;
                }
        }

        // A slot still holding the placeholder is being initialized by another thread, so spin
        // until the real helper is stored (or null, when its init failed).
        while (di instanceof WaitingForInitialization) { // Synchronize the instantiation
            Thread.yield();

            /* The array of implementations can be modified while we are in the yield() */
            synchronized (di) {
                // While the initializing thread holds the placeholder, this lock waits for it; the
                // loop repeats as long as the slot still reads as a placeholder.
                di = obj.djGetImplementations()[imi.index_];
            }
        }

        // A null here means the other thread's init failed.
        return di;
    }
}
