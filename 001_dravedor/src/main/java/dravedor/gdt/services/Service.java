/*
 * Contract for a service that takes one input object and returns a result.
 */
package dravedor.gdt.services;

public interface Service {
	Object execute(Object inData);
}
