/*
 * Holds one downline member's full name and user code as public fields.
 */
package com.quameria.honeyshare.data.types;

public class Downline {
    public String fullName;
    public String userCode;
}
