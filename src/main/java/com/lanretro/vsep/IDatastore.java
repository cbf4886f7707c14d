/*
 * Contract for a datastore of a host, known only by its name.
 */
package com.lanretro.vsep;

/**
 * A datastore of a virtual host
 */
public interface IDatastore {

	String getName();
}
