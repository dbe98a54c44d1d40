package games.my.mrgs;

import java.util.ArrayList;

/**
 * A list of values, read from JSON arrays.
 */
public class MRGSList extends ArrayList<Object> {
}
