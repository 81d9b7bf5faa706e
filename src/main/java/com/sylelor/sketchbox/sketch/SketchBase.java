/*
 * Declares an abstract class with no fields or methods of its own.
 */
package com.sylelor.sketchbox.sketch;

public abstract class SketchBase {
}
