package Mappers;

import java.util.HashMap;

/** The settings of one table, kept by PageHolder.tableSettings. */
public class TableSMap extends HashMap<String, String> {
}
