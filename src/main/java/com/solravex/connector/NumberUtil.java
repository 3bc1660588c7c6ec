package com.solravex.connector;

public class NumberUtil {
    /**
     * Integer, Long and Double convert, with Double truncated (2.9 gives 2). Other types give 0,
     * and null throws.
     */
    public static int toInt(Object number) {
        int res = 0;
        if(number.getClass() == Integer.class) {
            res = ((Integer)number).intValue();
        } else if(number.getClass() == Long.class) {
            res = ((Long)number).intValue();
        } else if(number.getClass() == Double.class) {
            res = ((Double)number).intValue();
        }
        return res;
    }
}
