/*
 * Declares one callback, sendT5, taking no arguments and returning nothing.
 */
package br.com.talrezo.pgweblib;

public interface PGWStatus {

	void sendT5();

}
