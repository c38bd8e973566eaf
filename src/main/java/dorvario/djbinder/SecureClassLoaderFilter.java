/*
 * Defines classes from bytes after passing them through DynamicMaker, which may supply different
 * bytes, offset and length. Its ImpossibleBindingException and ClassNotFoundException are rethrown
 * as ClassFormatError. The defineClass_ methods are not overrides of defineClass, so they run only
 * when called by that name.
 */
package dorvario.djbinder;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;

/** 
 * This class must act as a filter to convert pre-dynabinder code in dynabinder code.
 */
public class SecureClassLoaderFilter extends SecureClassLoader {
  /**
   * The parent loader is Start.loader_.
   */
  protected SecureClassLoaderFilter() { 
    super(Start.loader_);
  }

  /**
   * A null parent falls back to Start.loader_.
   */
  protected SecureClassLoaderFilter(ClassLoader loader) { 
    super((loader == null) ? Start.loader_: loader);
  }

  /**
   * The maker receives this loader, and the class is defined from the maker's buffer, offset and
   * length rather than the input's.
   */
  protected Class defineClass_(String name, byte[] b, int off, int len) throws ClassFormatError {
    DynamicMaker maker;
    try {
      maker = new DynamicMaker(b, off, len, this);
    } catch (ImpossibleBindingException e) {
      throw new ClassFormatError("ImpossibleBindingException: "+e.getMessage());
    } catch (ClassNotFoundException e2) {
      throw new ClassFormatError("ClassNotFoundException: "+e2.getMessage());
    }

    return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength());
  }

  protected Class defineClass_(String name, byte[] b, int off, int len, CodeSource codesource) throws ClassFormatError {
    DynamicMaker maker;
    try {
      maker = new DynamicMaker(b, off, len, this);
    } catch (ImpossibleBindingException e) {
      throw new ClassFormatError("ImpossibleBindingException: "+e.getMessage());
    } catch (ClassNotFoundException e2) {
      throw new ClassFormatError("ClassNotFoundException: "+e2.getMessage());
    }

    return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength(), codesource);
  }

  protected Class defineClass_(String name, byte[] b, int off, int len, ProtectionDomain protectiondomain) throws ClassFormatError {
    DynamicMaker maker;
    try {
      maker = new DynamicMaker(b, off, len, this);
    } catch (ImpossibleBindingException e) {
      throw new ClassFormatError("ImpossibleBindingException: "+e.getMessage());
    } catch (ClassNotFoundException e2) {
      throw new ClassFormatError("ClassNotFoundException: "+e2.getMessage());
    }

    return super.defineClass(name, maker.getBytes(), maker.getOffset(), maker.getLength(), protectiondomain);
  }

  /**
   * The nameless defineClass reads the class name from the rewritten bytes.
   */
  protected Class defineClass_(byte[] b, int off, int len) throws ClassFormatError {
    DynamicMaker maker;
    try {
      maker = new DynamicMaker(b, off, len, this);
    } catch (ImpossibleBindingException e) {
      throw new ClassFormatError("ImpossibleBindingException: "+e.getMessage());
    } catch (ClassNotFoundException e2) {
      throw new ClassFormatError("ClassNotFoundException: "+e2.getMessage());
    }

    return super.defineClass(maker.getBytes(), maker.getOffset(), maker.getLength());
  }
}
