package com.zaldavan.sql;

/**
 * 在GeneralBD的代码执行过程中出现异常的时候，将出现该类异常。 该异常属于RuntimeException。
 * 对异常捕获部分做了省略，避免类声明中出现过多异常表达式。
 */
public class FuncSqlException extends RuntimeException {

	/**
	 * Fixed so serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 3691044278868587321L;

	/**
	 * 创建一个FuncSqlException对象。
	 * 
	 * @param message
	 *            异常提示信息。
	 */
	public FuncSqlException(String message) {
		super(message);
	}

	/**
	 * 创建一个FuncSqlException对象。
	 * 
	 * @param message
	 *            异常提示信息。
	 * @param cause
	 *            被捕获的导致该异常发生的异常。
	 */
	public FuncSqlException(String message, Throwable cause) {
		super(message, cause);
	}

    /**
     * Same output as Throwable.toString: class name, then ": message" when a message is set.
     */
    public String toString () {
        return super.toString ();
    }
}
