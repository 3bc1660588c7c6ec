/*
 * Single-method callback that receives a raw, untyped List as its result.
 */
package com.solravex.connector;

import java.util.List;

public interface ListCallback {
    void onResult(List data);
}
