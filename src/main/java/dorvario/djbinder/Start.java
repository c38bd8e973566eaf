package dorvario.djbinder;

/** 
 * The DynamicLoader loads the main class into a dynamic fashion. The first argument names the
 * application main class; the remaining arguments are passed to its main method.
 */
public class Start {
  /**
   * Default parent for both filter loaders when no parent is given.
   */
  static final DynamicLoader loader_ = new DynamicLoader();

  private Start(String[] args)
                  throws java.lang.NoSuchMethodException,
                         ClassNotFoundException,
                         Throwable {
    // With no arguments nothing is started.
    if (args.length < 1) {
      return;
    }

    Class[] cs = { (new String[0]).getClass() };

    String[] newArgs = new String[args.length - 1];

    for (int c = 1; c < args.length; c++) {
      newArgs[c - 1] = args[c];
    }

    Class cl = null;
    try {
      cl = loader_.loadClass(args[0]);
      java.lang.reflect.Method main = null;

      Object[] params = { newArgs };
      try {
        main = cl.getMethod("main", cs);

        main.invoke(null, params);
      } catch (java.lang.NoSuchMethodException e) {
        throw e;
      } catch (java.lang.IllegalAccessException e2) {
        // An inaccessible main is reported as a missing method naming the class.
        throw new java.lang.NoSuchMethodException(args[0]);
      } catch (java.lang.reflect.InvocationTargetException e4) {
        // Rethrow the exception thrown by the application's own main.
        throw e4.getTargetException();
      }
    } catch (ClassNotFoundException e1) {
      if (cl != null) {
        throw e1; // thrown by the application's own main
      }
      try {
        // An unknown main class is only printed, and startup returns normally.
        System.out.println("ClassNotFoundException");
      } catch (Exception e) {
      }
    }
  }

  public static void main(String[] args)
                          throws java.lang.NoSuchMethodException,
                                 ClassNotFoundException,
                                 Throwable
  {
    (new Start(args)).invokedStandalone = true;
  }

  private boolean invokedStandalone = false;
}
