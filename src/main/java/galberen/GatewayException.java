package galberen;

import java.io.IOException;

/**
 *
 * Exception, der geworfen wird, wenn das Gateway nicht richtig antwortet
 */
public class GatewayException extends IOException {
	
	private String str;
	
	public GatewayException(String ers) {
		super(ers);
		str=ers;
	}
    
	/**
	 * A null message becomes empty, and the gateway marker is always appended.
	 */
	public String toString() {
		if(str==null) str="";
		str=str.trim();
	    return str+" (Error from http gateway)";
	}

}
