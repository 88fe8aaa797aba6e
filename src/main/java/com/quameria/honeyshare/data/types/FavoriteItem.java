/*
 * Plain serializable record of one favorite's code and active flag, both strings.
 */
package com.quameria.honeyshare.data.types;

import java.io.Serializable;

public class FavoriteItem implements Serializable {
    public String isActive;
    public String code;
}
