/*
 * Mutable holder for a single double that code can pass around and overwrite.
 */
package com.zenrotec.coppercubeplayer;

public final class DoubleValue {
   public double value;
}
