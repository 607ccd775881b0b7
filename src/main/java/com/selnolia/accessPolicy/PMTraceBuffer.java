package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple tracebuffer class. Collects the phrases appended to it as text.
 */
public class PMTraceBuffer implements PolicyManagerTraceBuffer 
{
    private static final Logger log = LogManager.getLogger(PMTraceBuffer.class);
    /**
     * Holds the whole trace. Each phrase ends in one space, and null parts appear as "null".
     */
    private final StringBuffer m_buf;

    public PMTraceBuffer() 
    {
        m_buf = new StringBuffer();
    }

    /**
     * Appends both phrases followed by a period.
     */
    public void appendLine(String phrase1, String phrase2) 
    {
        // "a", "b" appends "ab. ".
        appendPhrase(phrase1, phrase2, ".");
    }

    /**
     * Appends the parts followed by a space.
     */
    public void appendPhrase(Object s1, Object s2, Object s3, Object s4) 
    {
        m_buf.append(s1);
        m_buf.append(s2);
        m_buf.append(s3);
        m_buf.append(s4);
        m_buf.append(" ");
    }

    /**
     * Appends the parts followed by a space.
     */
    public void appendPhrase(Object s1, Object s2, Object s3) 
    {
        m_buf.append(s1);
        m_buf.append(s2);
        m_buf.append(s3);
        m_buf.append(" ");
    }

    /**
     * Appends the parts followed by a space.
     */
    public void appendPhrase(Object s1, Object s2) 
    {
        m_buf.append(s1);
        m_buf.append(s2);
        m_buf.append(" ");
    }

    public void appendPhrase(Object s)
    {
        m_buf.append(s);
        m_buf.append(" ");
    }
    
    /**
     * @return string for printing.
     */
    public String toString() 
    {
        return m_buf.toString();
    }
}
