package com.lanvotro.common.logging;

import java.util.logging.Level;

/**
 * The logging levels; those that the code names are the standard ones.
 */
public class LanvotroLevel extends Level {

    protected LanvotroLevel(String name, int value) {
        super(name, value);
    }
}
