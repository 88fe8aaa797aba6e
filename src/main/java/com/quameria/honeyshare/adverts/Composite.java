/*
 * Holds three bitmaps as plain public fields: background, company logo and product image.
 */
package com.quameria.honeyshare.adverts;

import android.graphics.Bitmap;

public class Composite
{
    public Bitmap backgroundImage;
    public Bitmap companyLogo;
    public Bitmap productImage;
}
