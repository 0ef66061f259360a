/*
 * Slot holds no state; clone just returns a new empty Slot.
 */
package es.lorroto.publibike.classes;

public class Slot {

	public Slot() {
		
	}
	
	@Override
	public Slot clone() {
		return new Slot();
	}
}
