/*
 * Abstract base type with no fields and no behaviour beyond a no-argument constructor.
 */
package com.sylelor.sketchbox.sketch;

public abstract class AbstractPoint
{

    public AbstractPoint()
    {
    }
}
