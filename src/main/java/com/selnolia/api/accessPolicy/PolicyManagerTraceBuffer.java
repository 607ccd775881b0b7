package com.selnolia.api.accessPolicy;

/**
 * Debug-oriented class to collect messages from PolicyManager
 * internals.  
 * <p>
 * Implementations can forward to clients or store as part of an exception
 * or debugging structure.  
 * <p>
 * Implementations could create streams for writing
 * or call println at different times (as-stuff-is-appended, at requests).
 */
public interface PolicyManagerTraceBuffer {
  
  /**
   * Shared no-op instance for when tracing is off, so callers need no null checks. Because every
   * caller shares it, it must hold no state.
   */
  public static PolicyManagerTraceBuffer NULL_BUFFER = new NullTraceBuffer();
  
  /**
   * @param a A simple String or a StringBuffer.
   */
  public void appendPhrase(Object a, Object b, Object c, Object d);

  /**
   * Append a labeled line.
   * 
   * @param label A label to print out.
   * @param line A string (could be something like a BeanName or
   *             the rule that determine policy.).
   */
  public void appendLine(String label, String line);

  /**
   * Append to the "current" line. If "current" is empty at beginning,
   * then write to console. There is no explicit mechanism for
   * indicating the display of current. The buffer implementation
   * is responsible for insuring consistent behavior.
   * 
   * @param a Some text.
   */
  public void appendPhrase(Object a, Object b, Object c);
  
  /**
   * Overloads taking one to four pieces let callers skip concatenating first, so passing the no-op
   * buffer costs no string building.
   */
  public void appendPhrase(Object a, Object b);
  
  public void appendPhrase(Object a);

  /**
   * Convert the internal tracing buffer to a string for efficient
   * processing. In some cases, it may actually make sense to
   * convert the tracing buffer to some other data structure
   * for client-side use.
   * 
   * @return The trace as a string.
   */
  public String toString();
  
  /**
   * Discards everything appended; toString always returns the empty string, so a logged trace from
   * it is blank.
   */
  public class NullTraceBuffer implements PolicyManagerTraceBuffer {
    public void appendLine(String label, String line) {
    }

    public void appendPhrase(Object a, Object b, Object c) {
    }

    public void appendPhrase(Object a, Object b) {
    }

    public void appendPhrase(Object a) {
    }

    public void appendPhrase(Object a, Object b,
        Object c, Object d) {
    }

    public String toString() {
      return "";
    }
  }
}
