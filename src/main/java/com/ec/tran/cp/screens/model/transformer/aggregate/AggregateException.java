/*
 * Checked exception for aggregate failures; the two-argument form joins the message with the
 * cause's message, e.g. "Load failed. x".
 */
package com.ec.tran.cp.screens.model.transformer.aggregate;

public class AggregateException extends Exception {

	private static final long serialVersionUID = -4301838902723242323L;

	public AggregateException(Exception ex, String msg) {
		super(msg + ". " + ex.getMessage());
	}
	
	public AggregateException(String msg) {
		super(msg);
	}

}
