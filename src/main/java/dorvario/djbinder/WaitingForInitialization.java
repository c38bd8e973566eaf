package dorvario.djbinder;

import java.util.Hashtable;

/**
 *  Special implementation used when the object is created
 *  before the execution of the per-instance
 *  initialization routine is called.
 */
class WaitingForInitialization implements DynamicImplementation {

    /**
     *  Reflective operation used to allocate the
     *  object with a virtual class whose name is the single
     *  parameter.
     */
    public Object NEW(String parameterOne) {
        // Placeholder state before initialization: every accessor returns null and every mutator
        // ignores its argument, so nothing set here is kept.
        return null;
    }

    /**
     *  Reflective operation used to allocate the
     *  object with a virtual class. First parameter is the
     *  virtual class name, second parameter is an optional real class.
     */
    public Object NEW(String parameterOne, Object parameterTwo) {
        return null;
    }

    /**
     *  Accessor for the implementation array.
     */
    public DynamicImplementation[] djGetImplementations() {
        // Null rather than an empty array; callers must test for null before indexing.
        return null;
    }

    /**
     *  Accessor for the virtual method index table.
     */
    public Hashtable djGetIndexTable() {
        // Null, so no virtual method can be resolved through this object until the real
        // implementation replaces it.
        return null;
    }

    /**
     *  Accessor for the main dynamic object of the family of
     *  dynamic objects (its super-type can be real).
     */
    public DynamicObject djGetMainObject() {
        return null;
    }

    /**
     *  Mutator for the implementation array. To be called during
     *  initialization and changes of implementations (instance adoption).
     */
    public void djSetImplementations(DynamicImplementation[] array) {
    }

    /**
     *  Mutator for the virtual method index table.
     */
    public void djSetIndexTable(Hashtable dico) {
    }

    /**
     *  Mutator for the main dynamic object of the family of
     *  dynamic objects.
     */
    public void djSetMainObject(DynamicObject obj) {
    }

    /**
     *  Reflective operation associated with the client object's
     *  constructor to be called for pointing out any further initialization
     *  not already performed. The parameter(s) is (are) those passed to the
     *  virtual superclass constructor execution.
     */
    public void init(Object parameter) {
    }
}
