/*
 * Immutable channel that ChannelDb.getChannel builds from one row of its table: the numeric id,
 * the group text and the hidden flag.
 */
package com.cisana.melronia.entities;

/**
 * Canale TV del database canali
 */
public class Canale {

    private final int id;
    private final String group;
    private final boolean hidden;

    public Canale(int id, String group, boolean hidden) {
        this.id = id;
        this.group = group;
        this.hidden = hidden;
    }

    public String getGroup() {
        return group;
    }

    public boolean isHidden() {
        return hidden;
    }

}
