package cn.com.fenvabex.jee.exception;

/**
 * Checked exception whose four constructors only pass an optional message and cause on to
 * Exception, adding no state.
 */
public class NestedApplicationException extends Exception {
	private static final long serialVersionUID = 1L;
	

	public NestedApplicationException(){
		super();

	}
	
	public NestedApplicationException(String message){
		super(message);
	}
	
	public NestedApplicationException(Throwable cause){
		super(cause);
	}
	
	public NestedApplicationException(String message, Throwable cause){
		super(message, cause);
	}
}
