/*
 * Unchecked error for SQL failures. Session throws it for any failure that is not already an
 * SQLException, IOException or FuncSqlException.
 */
package com.zaldavan.sql;

/**
 * Error from SQL Operation
 */
public class SQLError extends RuntimeException
{
    private static final long serialVersionUID = 3258409525936732465L;
	/**
     * The cause of this error
     */
    protected Throwable cause;


    /** Constructor */
    public SQLError(String message)
    {
        super(message);
    }

    public SQLError(String message, Throwable cause)
    {
        super(message, cause);
        this.cause = cause;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer(super.toString());
        // Appends the cause's own text, so a log shows both messages on one line.
        if (cause != null)
            buf.append(" cause [" + cause.toString() + "]");
        return buf.toString();
    }
}
