/*
 * Counts SAX warnings, errors and fatal errors, and prints each one to the PrintStream given at
 * construction with the parser's line number appended. No callback throws, so the three counters
 * and their total can be read once parsing stops.
 */
package com.selnolia.accessPolicy;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class MyErrorHandler implements ErrorHandler {

  private final static Logger log = LogManager.getLogger(MyErrorHandler.class);

  private PrintStream m_errorStream;
  private int m_warningCount = 0;
  private int m_errorCount = 0;
  private int m_fatalErrorCount = 0;

  MyErrorHandler(PrintStream errorStream) {
    m_errorStream = errorStream;
  }

  public void warning(SAXParseException exception) throws SAXException {
    m_warningCount++;
    m_errorStream.println("Warning: " + exception + "(Line " + exception.getLineNumber() + ")");
  }

  public void error(SAXParseException exception) throws SAXException {
    m_errorCount++;
    m_errorStream.println("Error: " + exception + "(Line " + exception.getLineNumber() + ")");
  }

  /**
   * Counts and prints without throwing; whether parsing goes on after a fatal error is up to the
   * parser.
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    m_fatalErrorCount++;
    m_errorStream.println("Fatal Error: " + exception + "(Line " + exception.getLineNumber() + ")");
  }

  int getWarningCount() {
    return m_warningCount;
  }

  int getErrorCount() {
    return m_errorCount;
  }

  int getFatalErrorCount() {
    return m_fatalErrorCount;
  }

  /**
   * Warnings count toward the total, so a document with only warnings still gives a non-zero
   * result; e.g. 2 warnings, 1 error and 0 fatal errors give 3.
   */
  int getTotalErrorCount() {
    return m_warningCount + m_errorCount + m_fatalErrorCount;
  }
}
