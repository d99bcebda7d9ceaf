package com.torrenex.agent.base.flags;

/**
 * Lookup in both directions between integer ids and Descriptor instances.
 */
public interface ObjectResolver {

    /**
     * Find a descriptor by its id
     *
     * @param id the id of the descriptor
     * @return the descriptor
     */
    public Descriptor getById(int id);

    /**
     * Registers a name under the given id.
     * @param id the id of the name
     */
    public void putName(int id, String name);

    /**
     * Find a descriptor by its name
     * @param s the name to search for
     *
     * @return the descriptor
     */
    public Descriptor getByName(String s);
}
