/*
 * Checked exception for a cargo document that cannot be generated, such as a missing report
 * runnable.
 */
package com.ec.tran.to.screens.model.ejb;

public class CargoDocumentException extends Exception {
    public CargoDocumentException (){
        super();
    }
    public CargoDocumentException (String msg) {
        super(msg);
    }
}
