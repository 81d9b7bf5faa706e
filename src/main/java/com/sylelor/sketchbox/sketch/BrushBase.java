/*
 * Empty abstract class with no fields or methods, so subclasses inherit nothing.
 */
package com.sylelor.sketchbox.sketch;

public abstract class BrushBase {}
