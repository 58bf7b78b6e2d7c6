package com.quataro;

/**
 * An object that is called regularly by a FUSEPulse.
 */
public interface Pulsing {

	public void pulse();

}
